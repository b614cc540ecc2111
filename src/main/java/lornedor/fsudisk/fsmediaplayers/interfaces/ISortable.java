package lornedor.fsudisk.fsmediaplayers.interfaces;

/**
 * Something that can reorder its contents by an integer filter type.
 */
public interface ISortable {
    void sortBy(int filterType);
}
