/*
 * Deletes one event entry on the server as a step of an upload request. An entry with no server ID
 * is skipped at once with an unsuccessful result that still carries the entry. Otherwise a delete
 * call runs asynchronously with GlobalState's device code and token. Success and a 404 both
 * resolve successfully with the entry, because either way the server does not hold it; other
 * failures resolve unsuccessfully with no value, and an exception while starting the call goes to
 * reject.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIEventEntry;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class DeleteEventEntryJob extends RequestJob<AppStateUploadRequest, UIEventEntry> {
    /**
     * The entry to delete; its ID decides whether any server call happens, and toReadable formats
     * it for messages using request.state.
     */
    UIEventEntry eventEntry;

    public DeleteEventEntryJob(AppStateUploadRequest request, UIEventEntry eventEntry) {
        super("event entry", request);
        this.eventEntry = eventEntry;
    }

    @Override
    public DeleteEventEntryJob execute() {
        try {
            // A null server ID means the entry was never stored on the server, so nothing is sent;
            // the result is false but the entry is still passed back.
            if (eventEntry.getId().id == null) {
                sendMessage("Skipped deleting entry " + eventEntry.toReadable(request.state) + " (does not exist on server).");
                resolve(new RequestJobResult<>(false, eventEntry));
                return this;
            }

            API.instance.dormerixApiEntryApiDeleteEventEntryAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    eventEntry.getId().id,
                    new ApiCallback<Void>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            // A 404 counts as success, since the entry is already absent, and it
                            // resolves with the entry just like onSuccess.
                            if (statusCode == 404) {
                                sendMessage("Entry already deleted " + eventEntry.toReadable(request.state));
                                resolve(new RequestJobResult<>(true, eventEntry));

                            } else {
                                sendMessage("Warning: Failed to delete entry " + eventEntry.toReadable(request.state) + "!");
                                // Any other failure yields no value, unlike the skip and 404
                                // paths, which both return the entry.
                                resolve(new RequestJobResult<>(false, null));
                            }
                        }

                        @Override
                        public void onSuccess(Void result, int statusCode, Map<String, List<String>> responseHeaders) {
                            sendMessage("Deleted entry " + eventEntry.toReadable(request.state));
                            resolve(new RequestJobResult<>(true, eventEntry));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            // Upload progress as a percentage, for example 50 of 200 bytes gives
                            // 25.0.
                            setProgress((float) bytesWritten / (float) contentLength * 100.0f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                        }
                    }
            );
        } catch (Throwable t) {
            t.printStackTrace();
            // Only exceptions thrown while starting the call reach this point, and they reject
            // instead of resolving.
            reject();
        }
        return this;
    }
}
