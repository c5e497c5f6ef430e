// Stand-in for the host platform's property contract (kd.bos); not the platform's code.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();
}
