// Stand-in of the host platform (metadata loader), for running the plugins here.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.VarcharProp;

/** Metadata of forms and entities: metadata/<number>.json on the classpath. */
public final class Meta {
    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static boolean exists(String number) {
        return number != null && (JSONS.containsKey(number) || Meta.class.getClassLoader().getResource(path(number)) != null);
    }

    /** The raw metadata file (cached). */
    public static JSONObject json(String number) {
        JSONObject j = JSONS.get(number);
        if (j == null) {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(path(number))) {
                if (in == null) {
                    throw new RuntimeException("No metadata for the form or entity " + number);
                }
                j = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new RuntimeException("Cannot read the metadata of " + number, e);
            }
            JSONS.put(number, j);
        }
        return j;
    }

    /** The entity type built from the metadata (cached). */
    public static MainEntityType type(String number) {
        MainEntityType t = TYPES.get(number);
        if (t == null) {
            t = build(number, json(number));
            TYPES.put(number, t);
        }
        return t;
    }

    private static String path(String number) {
        return "metadata/" + number + ".json";
    }

    private static MainEntityType build(String number, JSONObject j) {
        MainEntityType t = new MainEntityType(number);
        LocaleString name = new LocaleString();
        name.putAll(OrmLocaleValue.from(j.get("name")));
        t.setDisplayName(name);
        t.setStored(j.getBooleanValue("stored"));
        if (j.getString("pkType") != null) {
            t.setPkType(j.getString("pkType"));
        }
        t.setAlias(j.getString("table"));
        fill(t, t, j, false);
        return t;
    }

    private static void fill(MainEntityType main, DynamicObjectType type, JSONObject j, boolean row) {
        JSONObject fields = j.getJSONObject("fields");
        type.addProperty("string".equals(main.getPkType()) ? new VarcharProp("id") : new LongProp("id"));
        if (row) {
            type.addProperty(new IntegerProp("seq"));
        }
        if (fields != null) {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                type.addProperty(field(main, type, e.getKey(), e.getValue()));
            }
        }
        JSONObject entries = j.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                DynamicObjectType item = new DynamicObjectType(key);
                item.setParent(type);
                main.getAllEntities().put(key, item);
                fill(main, item, entries.getJSONObject(key), true);
                type.addProperty(row ? new SubEntryProp(key, item) : new EntryProp(key, item));
            }
        }
    }

    private static DynamicProperty field(MainEntityType main, DynamicObjectType owner, String key, Object spec) {
        JSONObject o = spec instanceof JSONObject so ? so : new JSONObject();
        String typeText = spec instanceof String s ? s : o.getString("type");
        String[] parts = typeText.split(":", 2);
        String target = parts.length > 1 ? parts[1] : null;
        DynamicProperty p = switch (parts[0]) {
            case "text", "largetext" -> new VarcharProp(key, parts[0]);
            case "multilang" -> new MuliLangTextProp(key);
            case "boolean" -> new BooleanProp(key);
            case "integer" -> new IntegerProp(key);
            case "long" -> new LongProp(key);
            case "decimal" -> new DecimalProp(key);
            case "date", "datetime" -> new DateProp(key, parts[0]);
            case "combo", "radio" -> new ComboProp(key, parts[0]);
            case "basedata" -> new BasedataProp(key, target);
            case "mulbasedata" -> {
                DynamicObjectType item = new DynamicObjectType(key);
                item.setParent(owner);
                item.addProperty("string".equals(main.getPkType()) ? new VarcharProp("id") : new LongProp("id"));
                item.addProperty(new BasedataProp("fbasedataid", target));
                yield new MulBasedataProp(key, target, item);
            }
            default -> throw new RuntimeException("Unknown field type " + typeText + " of " + main.getName() + "." + key);
        };
        if (o.containsKey("default")) {
            p.setDefaultValue(o.get("default"));
        }
        return p;
    }
}
