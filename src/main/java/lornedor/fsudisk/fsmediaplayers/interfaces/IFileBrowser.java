package lornedor.fsudisk.fsmediaplayers.interfaces;

import java.util.concurrent.BrokenBarrierException;

/**
 * Callbacks a file browser exposes: refresh the list or one item, show text and progress feedback,
 * and reset or wait on a barrier.
 */
public interface IFileBrowser {
    void updateList();
    void updateItem();
    void setItemToUpdate(String location);
    void clearTextInfo();
    void sendTextInfo(String text, int duration, int position);
    void showProgressBar();
    void hideProgressBar();
    void resetBarrier();
    void await() throws InterruptedException, BrokenBarrierException;
}
