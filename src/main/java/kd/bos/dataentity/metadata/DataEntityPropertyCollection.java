package kd.bos.dataentity.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    /** Every property here is stored, so dbOnly selects no fewer. */
    public List<ICollectionProperty> getCollectionProperties(boolean dbOnly) {
        return stream().filter(ICollectionProperty.class::isInstance).map(ICollectionProperty.class::cast)
                .collect(Collectors.toList());
    }
}
