package kd.bos.dataentity.metadata.dynamicobject;

/**
 * A reference to base data: its column holds the referenced pk, its value a DynamicObject of the
 * referenced type.
 */
public class DynamicReferenceProperty extends DynamicProperty {
    private final DynamicObjectType referenceType;

    public DynamicReferenceProperty(String name, DynamicObjectType referenceType) {
        super(name);
        this.referenceType = referenceType;
    }

    public DynamicObjectType getReferenceType() {
        return referenceType;
    }
}
