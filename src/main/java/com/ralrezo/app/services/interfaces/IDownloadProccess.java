/*
 * Callback contract for the stages of one map download, each keyed by map id: start, progress,
 * extraction, end, cancel and completion.
 */
package com.ralrezo.app.services.interfaces;

public interface IDownloadProccess {

	void downloadingStarted(int map_id);

    void downloadingInProgress(int map_id, int progres);

	void downloadingExtraction(int map_id);

	void donwloadingEnded(int map_id);

	void downloadingCanceled(int map_id);

	void downloadingDone(final int map_id);

	void downloadingExtractionFinish(final int map_id);

}
