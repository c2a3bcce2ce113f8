// Stand-in of the host platform (service lookup by app and name; the label server's service), for running the plugins here.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;

/**
 * Finds a service's class in the classpath resources "services.properties" (the product's) and "host/services.properties"
 * (the stand-ins'; apart, as src and stubs resources share one output folder): key "app.Service" = class name; every such
 * resource is read. Creates the service once and calls the public method by name and argument count.
 */
public final class Services {
    private static final Map<String, Object> INSTANCES = new HashMap<>();

    static {
        Store.onReset(Services::reset);
    }

    private Services() {
    }

    public static Object invoke(String appId, String serviceName, String methodName, Object... args) {
        Object service = instance(appId + "." + serviceName);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new IllegalStateException("cannot call " + serviceName + "." + methodName + ": " + e, e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " with " + args.length + " arguments in " + serviceName);
    }

    private static synchronized Object instance(String key) {
        Object service = INSTANCES.get(key);
        if (service == null) {
            String className = registry().getProperty(key);
            if (className == null) {
                throw new IllegalStateException("no service registered for " + key + " in services.properties");
            }
            try {
                service = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + className + ": " + e, e);
            }
            INSTANCES.put(key, service);
        }
        return service;
    }

    private static Properties registry() {
        Properties all = new Properties();
        try {
            for (String name : new String[]{"services.properties", "host/services.properties"}) {
                Enumeration<URL> urls = Services.class.getClassLoader().getResources(name);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        all.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return all;
    }

    /** The numbers of every metadata/<number>.json in the classpath folders, sorted. */
    public static List<String> entityNumbers() {
        TreeSet<String> numbers = new TreeSet<>();
        try {
            Enumeration<URL> urls = Services.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                for (File f : new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)).listFiles()) {
                    if (f.getName().endsWith(".json")) {
                        numbers.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(numbers);
    }

    private static synchronized void reset() {
        INSTANCES.clear();
    }

    /**
     * Stand-in of the label server's IHRCSLabelService, over stored hrcs_label rows (id, number, name, labeltype,
     * entitynumber), their values hrcs_labelvalue (label, number, name) and the tagging hrcs_labeltag (labelvalue, dataid:
     * the pk of the tagged record).
     */
    public static class LabelService {
        /**
         * {success: true, msg: "", data: [{labelId (Long), labelType, labelNumber, labelName {GLang}}]}: the
         * labels of that entity, in store order; {success: false, msg} for an entity that does not exist.
         */
        public Map<String, Object> queryLabelObjectsByEntityNumber(String entityNumber) {
            Map<String, Object> reply = new LinkedHashMap<>();
            if (!Meta.exists(entityNumber)) {
                reply.put("success", Boolean.FALSE);
                reply.put("msg", "实体不存在：" + entityNumber);
                return reply;
            }
            List<Map<String, Object>> data = new ArrayList<>();
            for (DynamicObject row : Store.query("hrcs_label", new QFilter("entitynumber", "=", entityNumber))) {
                Map<String, Object> label = new LinkedHashMap<>();
                label.put("labelId", ((Number) row.getPkValue()).longValue());
                label.put("labelType", row.getString("labeltype"));
                label.put("labelNumber", row.getString("number"));
                ILocaleString name = row.getLocaleString("name");
                String text = name == null ? "" : name.getLocaleValue();
                Map<String, String> labelName = new LinkedHashMap<>();
                labelName.put("GLang", text);
                label.put("labelName", labelName);
                data.add(label);
            }
            reply.put("success", Boolean.TRUE);
            reply.put("msg", "");
            reply.put("data", data);
            return reply;
        }

        /**
         * {success: true, msg: "", data: [{objectId, labelId (Long), labelValueId (Long)}]}: every label value tagged on a
         * record of that entity, in store order.
         */
        public Map<String, Object> queryLabelValuesByEntityNumber(String entityNumber) {
            List<Map<String, Object>> data = new ArrayList<>();
            for (DynamicObject row : Store.query("hrcs_labeltag", new QFilter("labelvalue.label.entitynumber", "=", entityNumber))) {
                DynamicObject value = row.getDynamicObject("labelvalue");
                Map<String, Object> tag = new LinkedHashMap<>();
                tag.put("objectId", row.get("dataid"));
                tag.put("labelId", ((Number) value.getDynamicObject("label").getPkValue()).longValue());
                tag.put("labelValueId", ((Number) value.getPkValue()).longValue());
                data.add(tag);
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("success", Boolean.TRUE);
            reply.put("msg", "");
            reply.put("data", data);
            return reply;
        }
    }
}
