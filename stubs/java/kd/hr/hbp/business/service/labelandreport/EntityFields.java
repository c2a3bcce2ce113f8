// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.List;

import host.Meta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;

/** The queryable fields of an entity, from its metadata: header fields, base data with its id, number and name. */
final class EntityFields {
    /** One field: path on the entity ("org" or "org.name"), its property, and the base data it belongs to. */
    static final class Field {
        final String path;
        final DynamicProperty prop;
        final String baseDataNum;
        final List<Field> children = new ArrayList<>();

        Field(String path, DynamicProperty prop, String baseDataNum) {
            this.path = path;
            this.prop = prop;
            this.baseDataNum = baseDataNum;
        }
    }

    private EntityFields() {
    }

    /** The fields of the entity. */
    static List<Field> of(String entityNumber) {
        List<Field> fields = new ArrayList<>();
        for (IDataEntityProperty p : Meta.type(entityNumber).getProperties()) {
            if (p instanceof EntryProp) {
                continue;
            }
            if (p instanceof BasedataProp) {
                String target = ((BasedataProp) p).getBaseEntityId();
                Field f = new Field(p.getName(), (DynamicProperty) p, target);
                for (String sub : new String[]{"id", "number", "name"}) {
                    IDataEntityProperty sp = Meta.type(target).getProperty(sub);
                    if (sp != null) {
                        f.children.add(new Field(p.getName() + "." + sub, (DynamicProperty) sp, target));
                    }
                }
                fields.add(f);
            } else {
                fields.add(new Field(p.getName(), (DynamicProperty) p, null));
            }
        }
        return fields;
    }

    /** The property at the end of a path on the entity (through base data). */
    static DynamicProperty property(String entityNumber, String path) {
        DynamicObjectType type = Meta.type(entityNumber);
        IDataEntityProperty p = null;
        for (String seg : path.split("\\.")) {
            p = type.getProperty(seg);
            type = p instanceof BasedataProp ? Meta.type(((BasedataProp) p).getBaseEntityId()) : null;
        }
        return (DynamicProperty) p;
    }

    static String entityName(String entityNumber) {
        return Meta.type(entityNumber).getDisplayName().getLocaleValue();
    }

    /** The value type key of a property (base data: the type of its id). */
    static String valueType(DynamicProperty p) {
        switch (p.getType()) {
            case "boolean":
                return DataTypeEnum.BOOLEAN.getDataTypeKey();
            case "integer":
                return DataTypeEnum.INTEGER.getDataTypeKey();
            case "long":
                return DataTypeEnum.LONG.getDataTypeKey();
            case "decimal":
                return DataTypeEnum.BIGDECIMAL.getDataTypeKey();
            case "date":
            case "datetime":
                return DataTypeEnum.DATETIME.getDataTypeKey();
            case "basedata":
                return idType(((BasedataProp) p).getBaseEntityId());
            default:
                return DataTypeEnum.STRING.getDataTypeKey();
        }
    }

    static String idType(String baseDataNum) {
        return "string".equals(Meta.type(baseDataNum).getPkType())
                ? DataTypeEnum.STRING.getDataTypeKey() : DataTypeEnum.LONG.getDataTypeKey();
    }

    static String controlType(DynamicProperty p) {
        switch (p.getType()) {
            case "multilang":
                return FieldControlType.MULLANG_TEXT.getValue();
            case "boolean":
                return FieldControlType.CHECKBOX.getValue();
            case "integer":
            case "long":
            case "decimal":
                return FieldControlType.NUMBER.getValue();
            case "date":
            case "datetime":
                return FieldControlType.DATE.getValue();
            case "combo":
            case "radio":
                return FieldControlType.COMBO.getValue();
            case "basedata":
                return FieldControlType.BASEDATA.getValue();
            default:
                return FieldControlType.TEXT.getValue();
        }
    }
}
