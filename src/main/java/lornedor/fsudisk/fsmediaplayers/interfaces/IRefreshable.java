package lornedor.fsudisk.fsmediaplayers.interfaces;

/**
 * Something whose shown content can be reloaded on request.
 */
public interface IRefreshable {
    void refresh();
}
