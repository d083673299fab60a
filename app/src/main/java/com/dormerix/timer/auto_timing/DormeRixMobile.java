package com.dormerix.timer.auto_timing;

import com.dormerix.invoker.ApiCallback;
import com.dormerix.invoker.ApiException;
import com.dormerix.model.GetMyDevicesSchema;
import com.dormerix.model.GetTimingEventSchema;
import com.dormerix.model.UpdateTimingEventSchema;
import com.dormerix.timer.API;
import com.dormerix.timer.Callback;
import com.dormerix.timer.Logger;
import com.dormerix.timer.state.GlobalState;
import com.dormerix.timer.ui.Dates;
import com.dormerix.timer.ui.forms.FormField;
import com.dormerix.timer.ui.forms.SimpleForm;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;

import org.jetbrains.annotations.Nullable;

/**
 * A timing interface driven by timing events from other devices attached to the same DormeRix
 * account.
 */
public class DormeRixMobile extends TimingInterface {
	private Timer timer;
	/**
	 * Pending starts in arrival order; a finish pairs with the oldest. Its lock also guards
	 * usedStarts.
	 */
	private final LinkedList<GetTimingEventSchema> starts = new LinkedList<>();
	/**
	 * Starts already paired or ignored, newest last, so IGNORE_PREV_FINISH can put the latest one
	 * back.
	 */
	private final LinkedList<GetTimingEventSchema> usedStarts = new LinkedList<>();
	/**
	 * Time of the last accepted finish (the trigger's own time), used for debouncing; 0 means none
	 * yet.
	 */
	private long lastFinishMS = 0;

	final DormeRixMobileConfig mobileConfig;
	/**
	 * Index cursors for the event queries, one per device: lastId for the start device and
	 * lastFinishId for the finish device.
	 */
	long lastId = -1;
	long lastFinishId = -1;
	/**
	 * Fixed when the class is first loaded and shared by every instance; events stamped earlier
	 * are ignored for the life of the process.
	 */
	static final long ignoreBeforeMS = System.currentTimeMillis();

	public DormeRixMobile(AutoTimingConfig config) {
		super(config, -1);
		mobileConfig = DormeRixMobileConfig.loadFromDiskOrCreateDefault();
	}

	@Override
	public void getConfigUI(Callback<@Nullable SimpleForm> cb) {
		try {
			API.instance.dormerixApiDeviceApiGetMyDevicesAsync(
					GlobalState.getInstance().deviceCode,
					new ApiCallback<>() {
						@Override
						public void onFailure(ApiException e, int i, Map<String, List<String>> map) {
							e.printStackTrace();
							cb.call(null);
						}

						@Override
						public void onSuccess(GetMyDevicesSchema getMyDevicesSchema, int i, Map<String, List<String>> map) {
							var fields = new ArrayList<FormField>(3);

							// Create and configure combo boxes
							ComboBox<DeviceOption> startBox = new ComboBox<>();
							ComboBox<DeviceOption> finishBox = new ComboBox<>();

							// Convert devices to DeviceOption objects
							var options = new ArrayList<DeviceOption>(getMyDevicesSchema.getDevices().size());
							for (var deviceSchema : getMyDevicesSchema.getDevices()) {
								options.add(new DeviceOption(deviceSchema));
							}

							// Both combo boxes share one ObservableList
							var observableOptions = FXCollections.<DeviceOption>observableArrayList();
							observableOptions.addAll(options);

							startBox.setItems(observableOptions);
							finishBox.setItems(observableOptions);

							// Set up event handlers
							startBox.setOnAction(event -> {
								if (startBox.getValue() != null) {
									mobileConfig.startTriggerDeviceId = startBox.getValue().schema.getId();
								} else {
									mobileConfig.startTriggerDeviceId = null;
								}
							});

							finishBox.setOnAction(event -> {
								if (finishBox.getValue() != null) {
									mobileConfig.finishTriggerDeviceId = finishBox.getValue().schema.getId();
								} else {
									mobileConfig.finishTriggerDeviceId = null;
								}
							});

							// Set current selections
							if (mobileConfig.startTriggerDeviceId != null) {
								startBox.setValue(options.stream().filter(x -> Objects.equals(x.schema.getId(), mobileConfig.startTriggerDeviceId)).findFirst().orElse(null));
							}
							if (mobileConfig.finishTriggerDeviceId != null) {
								finishBox.setValue(options.stream().filter(x -> Objects.equals(x.schema.getId(), mobileConfig.finishTriggerDeviceId)).findFirst().orElse(null));
							}

							fields.add(new FormField("Start Trigger", startBox, null));
							fields.add(new FormField("Finish Trigger", finishBox, null));
							cb.call(new SimpleForm(fields));
						}

						@Override
						public void onUploadProgress(long l, long l1, boolean b) {

						}

						@Override
						public void onDownloadProgress(long l, long l1, boolean b) {

						}
					}
			);
		} catch (ApiException e) {
			e.printStackTrace();
			cb.call(null);
		}
	}

	@Override
	public void saveState() {
		mobileConfig.save();
	}

	@Override
	public void close() {
		explicitlyClosed = true;
		amListening = false;
		// Only pending starts are cleared; usedStarts survives a close.
		synchronized (starts) {
			starts.clear();
		}
		if (timer != null) {
			// A cancelled Timer cannot take new tasks, so it is dropped and startListening makes a
			// fresh one.
			timer.cancel();
			timer = null;
		}
	}

	private Callback<TimingCommand> commandCallback;
	@Override
	public boolean startListening() {
		if (amListening) {
			Logger.log("DormeRixMobile", "Warning! Tried to start listening when already listening.");
			return true;
		}
		explicitlyClosed = false;
		if (timer == null) {
			// Daemon thread, so polling does not keep the application alive on exit.
			timer = new Timer(true);
		}
		// Drop the previous subscription so a restart does not handle each command twice.
		if (commandCallback != null) {
			commandBus.unsubscribe(commandCallback);
		}
		commandCallback = command -> {
			switch (command.type) {
				case CLEAR_ALL_STARTS:
					synchronized (starts) {
						starts.clear();
						updateStats(new TimingStats(0));
					}
					// Reset so the next finish is not debounced against one from before the clear.
					lastFinishMS = 0;
					break;
				case IGNORE_PREV_START:
					synchronized (starts) {
						// If a TimingEvent with a remoteId is passed, remove that one.
						if (command.timingEvent.remoteId != null) {
							// Moves the matching start to usedStarts. If none matches, nothing
							// changes, and the break skips the newest-start fallback below.
							starts.removeIf(schema -> {
								var matches = schema.getId().equals(command.timingEvent.remoteId);
								if (matches) {
									usedStarts.add(schema);
								}
								return matches;
							});
							updateStats(new TimingStats(starts.size()));
							break;
						}
						// Otherwise, remove the most recent start.
						var removed = starts.pollLast();
						updateStats(new TimingStats(starts.size()));
						if (removed != null) {
							usedStarts.add(removed);
						}
					}
					break;
				case IGNORE_PREV_FINISH:
					synchronized (starts) {
						var removed = usedStarts.pollLast();
						if (removed != null) {
							// The restored start goes back to the front of the queue, where
							// finishes take from.
							starts.addFirst(removed);
						}
						updateStats(new TimingStats(starts.size()));
					}
					break;
				case MANUAL_START:
					var startSchema = new GetTimingEventSchema();
					startSchema.setId(command.timingEvent.remoteId);
					startSchema.setEventId(command.timingEvent.eventId);
					// Stamped in UTC in server format so it parses through serverToMS like
					// server-sent events.
					startSchema.setWhen(Dates.formatAsServerFormat(LocalDateTime.now(ZoneId.of("UTC"))));
					triggerStart(startSchema);
					break;
				case MANUAL_FINISH:
					var finishSchema = new GetTimingEventSchema();
					finishSchema.setId(command.timingEvent.remoteId);
					finishSchema.setEventId(command.timingEvent.eventId);
					// debounce is false, so manual finishes are never rejected as too close
					// together.
					triggerFinish(finishSchema, Dates.serverToMS(Dates.formatAsServerFormat(LocalDateTime.now(ZoneId.of("UTC")))), false);
					break;
			}
		};
		commandBus.subscribe(commandCallback);

		scheduleNext();
		amListening = true;
		return true;
	}

	final void scheduleNext() {
		// One-shot task that reschedules itself at the end, so polls never overlap and each starts
		// 2000 ms after the previous one ends. After an ApiException the next poll is scheduled
		// all the same.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// If a start trigger is registered, collect the starts not aged out
					var startEvents = new LinkedList<GetTimingEventSchema>();
					if (mobileConfig.startTriggerDeviceId != null) {
						var startRes = API.instance.dormerixApiTimingEventApiGetTimingEvent(
								GlobalState.getInstance().deviceCode,
								GlobalState.getInstance().token,
								mobileConfig.startTriggerDeviceId,
								lastId
						);
						if (startRes != null) {
							for (var event : startRes.getEvents()) {
								// Every qualifying event is kept, and every returned event,
								// aged out or not, is marked consumed.
								if (Dates.serverToMS(event.getWhen()) >= ignoreBeforeMS) {
									startEvents.add(event);
									lastId = event.getIndex();
								}
								// Even if it's aged out, still track it as used.
								trackEventUsed(event);
							}
						}
					}
					// If a finish trigger is registered, collect the finishes not aged out
					var finishEvents = new LinkedList<GetTimingEventSchema>();
					if (mobileConfig.finishTriggerDeviceId != null) {
						var finishRes = API.instance.dormerixApiTimingEventApiGetTimingEvent(
								GlobalState.getInstance().deviceCode,
								GlobalState.getInstance().token,
								mobileConfig.finishTriggerDeviceId,
								lastFinishId
						);
						if (finishRes != null) {
							for (var event : finishRes.getEvents()) {
								if (Dates.serverToMS(event.getWhen()) >= ignoreBeforeMS) {
									finishEvents.add(event);
									lastFinishId = event.getIndex();
								}
								// Even if it's aged out, still track it as used.
								trackEventUsed(event);
							}
						}
					}
					// Starts and finishes are taken in the order they happened: the starts up to a
					// finish's time are queued before it, and the finish is then paired with the
					// oldest queued start.
					for (var finishEvent : finishEvents) {
						while (!startEvents.isEmpty() && Dates.serverToMS(startEvents.peek().getWhen()) <= Dates.serverToMS(finishEvent.getWhen())) {
							triggerStart(startEvents.poll());
						}
						var lastStartMS = getLastStartMS();
						// 0 means no start is queued, so the finish is dropped without a message.
						if (lastStartMS > 0) {
							// The finish event's time: with the oldest start at 1,000,000 ms and
							// the finish at 1,017,000 ms, that start gets 17,000 ms.
							triggerFinish(finishEvent, Dates.serverToMS(finishEvent.getWhen()), true);
						}
					}
					for (var startEvent : startEvents) {
						triggerStart(startEvent);
					}

					scheduleNext();
				} catch (ApiException e) {
					e.printStackTrace();
					scheduleNext();
				}
			}
		}, 2000);
	}

	final long getLastStartMS() {
		synchronized (starts) {
			var lastStart = starts.peekLast();
			return lastStart != null ? Dates.serverToMS(lastStart.getWhen()) : 0;
		}
	}

	final void triggerStart(GetTimingEventSchema event) {
		int startsSize;
		synchronized (starts) {
			starts.add(event);
			startsSize = starts.size();
		}
		handleMessage("Start triggered.");
		handleNewTimingEvent(
				new TimingEvent(
						event.getId(),
						null,
						event.getEventId(),
						TimingEvent.TimingEventType.START
				)
		);
		updateStats(new TimingStats(startsSize));
		// MediaPlayer is driven on the JavaFX application thread.
		Platform.runLater(() -> playSound(1.0));
	}

	final void triggerFinish(GetTimingEventSchema event, long estimatedTimeMS, boolean debounce) {
		GetTimingEventSchema start;
		int startsSize;
		synchronized (starts) {
			// Oldest start first, so starts are paired in the order they arrived.
			start = starts.poll();
			startsSize = starts.size();
		}
		if (start == null) {
			handleMessage("Finish ignored - no start.");
			return;
		}
		// Debounce applies only when requested and configured, and compares the triggers' own
		// times, since one poll may bring several. With 500 ms configured and the previous finish
		// 300 ms before this one, this finish is rejected.
		if (!debounce || config.debounceTimeMS == null || config.debounceTimeMS <= estimatedTimeMS - lastFinishMS) {
			lastFinishMS = estimatedTimeMS;
			// Elapsed milliseconds; an int holds up to about 24.8 days.
			int time = (int) (estimatedTimeMS - Dates.serverToMS(start.getWhen()));
			handleNewTimingEvent(
					new TimingEvent(
							event.getId(),
							time,
							event.getEventId(),
							TimingEvent.TimingEventType.FINISH
					)
			);
			updateStats(new TimingStats(startsSize));
			synchronized (starts) {
				// Kept so IGNORE_PREV_FINISH can return it to the queue.
				usedStarts.add(start);
			}
			Platform.runLater(() -> playSound(0.6));
		} else {
			synchronized (starts) {
				// The start stays first in the queue for the next finish.
				starts.addFirst(start);
			}
			handleMessage("Extra finish ignored - less than debounce.");
		}

	}

	/**
	 * Marks the event consumed on the server without waiting; failures are ignored.
	 */
	final void trackEventUsed(GetTimingEventSchema event) {
		var deviceCode = GlobalState.getInstance().deviceCode;
		var token = GlobalState.getInstance().token;
		var updateSchema = new UpdateTimingEventSchema();
		updateSchema.setId(event.getId());
		updateSchema.setIsConsumed(true);
		try {
			API.instance.dormerixApiTimingEventApiUpdateTimingEventAsync(deviceCode, token, event.getId(), updateSchema, new ApiCallback<>() {
				@Override
				public void onFailure(ApiException e, int i, Map<String, List<String>> map) {

				}

				@Override
				public void onSuccess(GetTimingEventSchema getTimingEventSchema, int i, Map<String, List<String>> map) {

				}

				@Override
				public void onUploadProgress(long l, long l1, boolean b) {

				}

				@Override
				public void onDownloadProgress(long l, long l1, boolean b) {

				}
			});
		} catch (ApiException e) {
			e.printStackTrace();
		}
	}
}
