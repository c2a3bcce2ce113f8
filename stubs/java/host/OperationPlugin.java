// Stand-in of the host platform (server-side operation logic named in metadata "opPlugins"), for running the plugins here.
package host;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface OperationPlugin {
    void execute(String operationKey, DynamicObject dataEntity, Map<String, String> variables);
}
