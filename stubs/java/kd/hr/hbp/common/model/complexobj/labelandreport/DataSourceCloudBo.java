// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A cloud (here: an app prefix of the entity numbers) and its entities ({number, name}). */
public class DataSourceCloudBo {
    private String id;
    private String name;
    private List<Map<String, String>> entities = new ArrayList<>();

    public DataSourceCloudBo() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<Map<String, String>> getEntities() { return entities; }
}
