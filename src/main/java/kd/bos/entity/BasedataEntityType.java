/*
 * A bill type for base data, adding nothing to BillEntityType.
 */
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
    public BasedataEntityType(String name, String alias) {
        super(name, alias);
    }
}
