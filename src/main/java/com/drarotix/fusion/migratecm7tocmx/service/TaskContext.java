/*
 * Runs queued migration records on one background worker thread and routes start, pause, resume
 * and stop through a swappable TaskState. Records enter a shared in-memory queue from three entry
 * points: startWorker loads every MigrationInstance row, retryAll loads every retry row, and retry
 * loads one deployment's rows after probing its product. Each worker loop waits while paused,
 * polls the queue and passes each record to MigrationService.execute. The volatile paused and
 * running flags are shared with the worker, and waitIfPaused waits on this object's monitor.
 */
package com.drarotix.fusion.migratecm7tocmx.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drarotix.fusion.migratecm7tocmx.event.MigrationProgressPublisher;
import com.drarotix.fusion.migratecm7tocmx.exception.BadRequestException;
import com.drarotix.fusion.migratecm7tocmx.repository.MigrationInstanceRepository;
import com.drarotix.fusion.migratecm7tocmx.repository.MigrationRetryRepository;
import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationInstance;
import com.drarotix.fusion.migratecm7tocmx.repository.model.MigrationRetry;
import com.drarotix.fusion.migratecm7tocmx.service.impl.RetryAllState;
import com.drarotix.fusion.migratecm7tocmx.service.impl.RunningState;
import com.drarotix.fusion.migratecm7tocmx.service.impl.StoppedState;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Getter
@Setter
@Service
@Slf4j
public class TaskContext {
	/**
	 * Current state object, which decides what start, pause, resume and stop do; it begins as
	 * StoppedState.
	 */
	private TaskState state;
	/**
	 * The thread treated as current; a worker loop exits once this no longer points at it, and
	 * endWorker resets state only for it.
	 */
	private Thread worker;

	private final MigrationInstanceRepository migrationInstanceRepository;
	private final MigrationService migrationService;
	private final MigrationRetryRepository migrationRetryRepository;
	private TaskState previousState;
	private final MigrationProgressPublisher migrationProgressPublisher;

	/**
	 * Shared by every worker and entry point; it is unbounded, so addAll never blocks, and items
	 * stay until they are polled or clearData empties the queue.
	 */
	private final BlockingQueue<MigrationInstance> queue = new LinkedBlockingQueue<>();
	private final HandleCallBackAPIService handleCallBackAPIService;

	/**
	 * Volatile so the worker sees changes made by request threads; waitIfPaused blocks while this
	 * is true.
	 */
	private volatile boolean paused = false;
	private volatile boolean running = false;

	public TaskContext(MigrationInstanceRepository migrationInstanceRepository,
					   MigrationService migrationService, MigrationRetryRepository migrationRetryRepository,
					   MigrationProgressPublisher migrationProgressPublisher,
					   HandleCallBackAPIService handleCallBackAPIService) {
		this.migrationRetryRepository = migrationRetryRepository;
		this.state = new StoppedState();
		this.migrationInstanceRepository = migrationInstanceRepository;
		this.migrationService = migrationService;
		this.migrationProgressPublisher = migrationProgressPublisher;
		this.handleCallBackAPIService = handleCallBackAPIService;
	}

	/**
	 * Queues every retry row under RetryAllState and starts a new worker without stopping the old
	 * one. The old thread leaves at its next loop check, but if it is blocked in poll it may take
	 * and run one more item first.
	 */
	public void retryAll() {
		log.info("Starting Retry All...");

		synchronized (this) {
			// Transition to RetryAllState
			setState(new RetryAllState());
			running = true;
			paused = false;

			// Retrieve all failed records
			List<MigrationRetry> failedItems = migrationRetryRepository.findAll();
			// This compiles because MigrationRetry is a MigrationInstance, so retry rows run
			// through the same execute path.
			queue.addAll(failedItems);
			// Publishes one zeroed IN QUEUE event per deployment: five rows across two deployments
			// publish two events.
			failedItems.stream()
					.collect(Collectors.groupingBy(MigrationInstance::getDeploymentId))
					.forEach((deploymentId, items) ->
							migrationProgressPublisher.publishProgress(deploymentId, 0, 0, 0, 0, "IN QUEUE", 0));

			// After adding to queue, clear the retry table
			migrationRetryRepository.deleteAll();

			// Start worker thread
			worker = new Thread(() -> {
				try {
					// Ends when stopWorker clears running or when a newer worker replaces this
					// thread in the worker field.
					while (running && worker == Thread.currentThread()) {
						waitIfPaused();
						// Returns null after 15 seconds of an empty queue, which ends the worker;
						// the finally block then resets the state.
						MigrationInstance instance = queue.poll(15, TimeUnit.SECONDS);
						if (instance == null) {
							log.info("No new job for 15 seconds → stopping worker...");
							break;
						}

						// Execute retry migration for this instance
						migrationService.execute(this, instance);
					}
				} catch (InterruptedException | JsonProcessingException e) {
					// worker ends; state is reset below
				} finally {
					// Runs on normal exit, on interruption and on any exception from execute, so
					// isStopped turns true whenever the loop ends, unless a newer worker has taken over.
					endWorker();
					log.info("RetryAll completed.");
				}
			});
			worker.start();
		}
	}

	/**
	 * These four only delegate to the current state object.
	 */
	public void start() {
		state.start(this);
	}
	public void pause() {
		state.pause(this);
	}
	public void resume() {
		state.resume(this);
	}
	public void stop() {
		state.stop(this);
	}

	/**
	 * Queues every MigrationInstance row and starts a worker without changing the state field.
	 * Calling it again before the queue drains queues the same rows twice.
	 */
	public void startWorker() {
		synchronized (this) {
			running = true;
			paused = false;

			List<MigrationInstance> migrationInstances = migrationInstanceRepository.findAll();
			queue.addAll(migrationInstances);

			worker = new Thread(() -> {
                try {
                    while (running && worker == Thread.currentThread()) {
                        waitIfPaused();
                        MigrationInstance instance = queue.poll(15, TimeUnit.SECONDS);
                        if (instance == null) {
                            log.info("No new job for 15 seconds → stopping worker...");
                            break;
                        }

                        migrationService.execute(this,instance);
                    }
                } catch (InterruptedException | JsonProcessingException e) {
                    // worker ends; state is reset below
                } finally {
                    endWorker();
                    log.info("Task finished");
                }
            });
			worker.start();
		}
	}

	/**
	 * Transition back to StoppedState when the calling worker ends, unless a newer worker has
	 * replaced it: the state and the running flag are then the newer one's.
	 */
	private synchronized void endWorker() {
		// Runs under the same monitor as the entry points, so an old worker that is ending cannot
		// overwrite the state a newer one has just set.
		if (worker == Thread.currentThread()) {
			setState(new StoppedState());
			running = false;
		}
	}

	/**
	 * Synchronized because notifyAll needs the monitor; pausing only sets the flag, and threads
	 * block at their next waitIfPaused call.
	 */
	public synchronized void setPaused(boolean paused) {
		this.paused = paused;
		if (!paused) notifyAll();
	}

	public void waitIfPaused() {
		synchronized (this) {
			while (paused) {
				try {
					wait();
				} catch (InterruptedException e) {
					// Restores the interrupt flag, so in a worker loop the following poll throws
					// InterruptedException at once and the worker ends.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}

	/**
	 * Unpausing notifies the record tasks that wait in waitIfPaused; a worker blocked in wait or poll
	 * is woken by the interrupt. Queued items stay until clearData.
	 */
	public void stopWorker() {
		running = false;
		setPaused(false);
		if (worker != null) worker.interrupt();
	}

	/**
	 * Leaves the retry table and any running worker untouched.
	 */
	public void clearData() {
		queue.clear();
		migrationService.clearMigrationData();
		migrationInstanceRepository.deleteAll();
	}

	public boolean isStopped() {
		// Both checks are needed: startWorker sets running without changing the state, so
		// StoppedState with running true still reads as active.
		return state instanceof StoppedState && !running;
	}

	/**
	 * Returns quietly when the deployment has no retry rows. It throws BadRequestException before
	 * queuing or deleting anything if the probe fails, and the probe runs while the monitor is
	 * held.
	 */
	public void retry(String deploymentId) throws BadRequestException, JsonProcessingException {
		synchronized (this) {
			List<MigrationRetry> retryItems = migrationRetryRepository.findByDeploymentId(deploymentId);
			if (CollectionUtils.isEmpty(retryItems)) return;

			// Only the first row supplies url, dates and key: url U, start 100 and end 200 give
			// U/stat/log/scan?first=0&size=20&starttime_from=100&starttime_to=200&last_page=true.
			String uri = retryItems.getFirst().getUrl() + "/stat/log/scan?first=0&size=20&starttime_from=" +
					retryItems.getFirst().getStartDate() + "&starttime_to=" + retryItems.getFirst().getEndDate() +
					"&last_page=true";

			ResponseEntity<String> res = handleCallBackAPIService.methodGetFromProductCallBackAPI(uri, retryItems.getFirst().getApiKey());
			if (!res.getStatusCode().is2xxSuccessful()) {
				log.info("Cannot connect to product with deploymentId: {}, response: {}", deploymentId, res.getBody());
				throw new BadRequestException("Cannot connect to product with deploymentId: " + deploymentId);
			}

			ObjectMapper mapper = new ObjectMapper();
			JsonNode json = mapper.readTree(res.getBody());
			// path and asInt give 0 for a missing or non-numeric field, so such a reply is
			// rejected below just like an empty one.
			int totalCount = json.path("total_count").asInt();

			if (totalCount == 0) {
				throw new BadRequestException("Service is not ready for deploymentId: " + deploymentId);
			}

			// if thread still running → just put items into queue
			if (running) {
				queue.addAll(retryItems);
				migrationProgressPublisher.publishProgress(deploymentId, 0, 0, 0, 0, "IN QUEUE", 0);
				migrationRetryRepository.deleteAllById(retryItems.stream().map(MigrationInstance::getId).toList());
				return;
			}
			// otherwise, restart a new worker thread
			setState(new RunningState());
			running = true;
			paused = false;

			queue.addAll(retryItems); // add failed items first
			retryItems.stream()
					.collect(Collectors.groupingBy(MigrationInstance::getDeploymentId))
					.forEach((depId, items) ->
							migrationProgressPublisher.publishProgress(depId, 0, 0, 0, 0, "IN QUEUE", 0));

			migrationRetryRepository.deleteAllById(retryItems.stream().map(MigrationInstance::getId).toList());

			worker = new Thread(() -> {
				try {
					while (running && worker == Thread.currentThread()) {
						waitIfPaused();
						MigrationInstance instance = queue.poll(15, TimeUnit.SECONDS);
						if (instance == null) {
							log.info("No new job for 15 seconds → stopping worker...");
							break;
						}

						migrationService.execute(this, instance);
					}
				} catch (InterruptedException | JsonProcessingException e) {
					// worker ends; state is reset below
				} finally {
					endWorker();
					log.info("Task finished");
				}
			});
			worker.start();
		}
	}
}
