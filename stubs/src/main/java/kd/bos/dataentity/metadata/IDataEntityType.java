// Stand-in for the host platform's entity-type contract (kd.bos); not the platform's code.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    DataEntityPropertyCollection getProperties();
}
