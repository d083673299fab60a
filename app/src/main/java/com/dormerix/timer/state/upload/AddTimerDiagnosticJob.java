/*
 * Uploads one timer diagnostic to the server as a request job, sending the device code and token
 * held in GlobalState along with the diagnostic converted by toCreate. The outcome comes back
 * through callbacks. Each callback sends a success or failure message via sendMessage, then calls
 * resolve with a result that carries the diagnostic on success or null on failure. Upload progress
 * is passed to setProgress as it arrives.
 */
package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateTimerDiagnosticResponse;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UITimerDiagnostic;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

public class AddTimerDiagnosticJob extends RequestJob<AppStateUploadRequest, UITimerDiagnostic> {
    UITimerDiagnostic diagnostic;

    public AddTimerDiagnosticJob(AppStateUploadRequest request, UITimerDiagnostic diagnostic) {
        super("timer report", request);
        this.diagnostic = diagnostic;
    }

    @Override
    public AddTimerDiagnosticJob execute() {
        try {
            // execute returns this without waiting. The job's result comes only from resolve
            // inside a callback, or from reject below if starting the call throws.
            API.instance.dormerixApiTimerDiagnosticApiCreateTimerDiagnosticAsync(
                GlobalState.getInstance().deviceCode,
                GlobalState.getInstance().token,
                diagnostic.toCreate(),
                new ApiCallback<CreateTimerDiagnosticResponse>() {
                    @Override
                    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                        e.printStackTrace();
                        sendMessage("Warning: Failed to save timer report " + diagnostic.toReadable(request.state) + "!");
                        resolve(new RequestJobResult<UITimerDiagnostic>(false, null));
                    }

                    @Override
                    public void onSuccess(CreateTimerDiagnosticResponse result, int statusCode, Map<String, List<String>> responseHeaders) {
                        sendMessage("Uploaded timer report " + diagnostic.toReadable(request.state));
                        resolve(new RequestJobResult<UITimerDiagnostic>(true, diagnostic));
                    }

                    @Override
                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                        // Gives a percentage from 0 to 100. Because the division is done in float,
                        // a contentLength of 0 gives NaN or Infinity rather than throwing.
                        setProgress(((float) bytesWritten / contentLength) * 100);
                    }

                    @Override
                    public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                    }
                }
            );

        } catch(Throwable t) {
            t.printStackTrace();

            reject();

            return this;
        }

        return this;
    }
}
