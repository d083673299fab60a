package com.dormerix.timer.state.upload;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.CreateVehicleSchema;
import com.dormerix.model.GetVehicleSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.objects.UIVehicle;
import com.dormerix.timer.state.AppStateUploadRequest;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.state.RequestJob;
import com.dormerix.timer.state.RequestJobResult;

import java.util.List;
import java.util.Map;

/**
 * Creates one new vehicle on the server; entries driving it share its ID holder. A failed result
 * carries null.
 */
public class AddVehicleJob extends RequestJob<AppStateUploadRequest, UIVehicle> {
    private final UIVehicle vehicle;

    public AddVehicleJob(AppStateUploadRequest request_, UIVehicle vehicle_) {
        super("vehicle", request_);
        this.vehicle = vehicle_;
    }

    @Override
    public AddVehicleJob execute() {
        try {
            // The text is made here, on the FX thread, because it reads the state.
            String readable = vehicle.toString();
            CreateVehicleSchema body = vehicle.toCreate();

            API.instance.dormerixApiVehicleApiCreateVehicleAsync(
                    GlobalState.getInstance().deviceCode,
                    GlobalState.getInstance().token,
                    request.state.eventId,
                    body,
                    new ApiCallback<GetVehicleSchema>() {
                        @Override
                        public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                            e.printStackTrace();
                            sendMessage("Warning: Failed to upload vehicle " + readable + "!");
                            resolve(new RequestJobResult<>(false, null));
                        }

                        @Override
                        public void onSuccess(GetVehicleSchema result, int statusCode, Map<String, List<String>> responseHeaders) {
                            // Written into the shared holder, so everything referring to this
                            // vehicle now sends its server id.
                            vehicle.getId().id = result.getId();
                            sendMessage("Uploaded vehicle " + readable);
                            resolve(new RequestJobResult<>(true, vehicle));
                        }

                        @Override
                        public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                            setProgress((float) bytesWritten / (float) contentLength * 100.0f);
                        }

                        @Override
                        public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                        }
                    }
            );
        } catch (Throwable t) {
            // Exceptions thrown while starting the call reject the job rather than resolving it.
            t.printStackTrace();
            reject();
        }
        return this;
    }
}
