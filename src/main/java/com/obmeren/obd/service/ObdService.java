/*
 * Runs OBD commands on background threads for bound clients. Producer tasks on a single-thread
 * executor wrap each UiObdCommandWrapper in an ObdCommandJob and put it on a one-slot blocking
 * queue. A consumer thread started in onCreate takes each job and runs its command against the
 * socket streams, or against a demo stream and a discarding output in emulator mode. It records
 * failures as job states and hands every taken job to onResult. Clients set the socket through the
 * binder before starting a producer, unless emulator mode is on; onDestroy stops producers and
 * interrupts both threads.
 */
package com.obmeren.obd.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.obmeren.obd.obdcommands.exceptions.MisunderstoodCommandException;
import com.obmeren.obd.obdcommands.exceptions.UnsupportedCommandException;
import com.obmeren.obd.ui.activity.MainActivity;
import com.obmeren.obd.ui.activity.SettingsActivity;
import com.obmeren.obd.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class ObdService extends Service {

    private static final String TAG = ObdService.class.getName();
    public static final int NOTIFICATION_ID = 1;

    /**
     * Returns this service instance, so clients in the same process cast the IBinder to
     * ObdServiceBinder and call its methods directly.
     */
    private final IBinder binder = new ObdServiceBinder();
    /**
     * Null means no connection: outside emulator mode the consumer then fails each job with
     * EXECUTION_ERROR instead of running it.
     */
    @Nullable
    private ObdSocket socket;
    protected boolean isRunning = false;

    /**
     * Capacity one, so queueJob blocks until the consumer has taken the previous job and a
     * producer is never more than one command ahead of execution.
     */
    private BlockingQueue<ObdCommandJob> queue = new LinkedBlockingQueue<>(1);
    /**
     * Incremented for every queued job, so job ids start at 1 and grow by one per job.
     */
    protected Long queueCounter = 0L;
    /**
     * Volatile because it is written on the caller's thread and read by the producer on the
     * executor thread. A running producer checks it once per command, and also stops once
     * stopProducer() has been called since its start (counted in stopCount), even if a newer
     * start has cleared the flag again meanwhile.
     */
    protected volatile boolean isStopProducer;
    /**
     * Incremented by every stopProducer call and compared with the value a producer saw when it
     * started. Example: A starts at 0; stopProducer makes it 1; B starts and clears the flag. A
     * sees 1 != 0 and ends, while B keeps running.
     */
    private volatile int stopCount;
    /**
     * Lives for the whole service; if executeQueue throws InterruptedException, the thread logs
     * it, re-sets its interrupt flag and ends.
     */
    private Thread consumerThread = new Thread() {
        @Override
        public void run() {
            try {
                executeQueue();
            } catch (InterruptedException e) {
                e.printStackTrace();
                consumerThread.interrupt();
            }
        }
    };
    /**
     * A single thread, so producers run one at a time in submission order, and a new producer
     * waits until the previous one returns; an infinite producer must be stopped before another
     * can run.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "#onCreate()");
        // A Thread can only be started once, so the consumer is started here and nowhere else.
        consumerThread.start();
        Log.d(TAG, "onCreate: consumerThread.start()");
    }

    @Override
    public void onDestroy() {
        // The flag makes producers exit at their next check. shutdownNow interrupts the executor
        // thread, which ends a put blocked in queueJob with QUEUE_ERROR. The consumer interrupt
        // ends its loop.
        stopProducer();
        executor.shutdownNow();
        consumerThread.interrupt();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "#onBind(intent = [" + intent + "])");
        return binder;
    }

    /**
     * Queues every command of the list once, in order, until the producer is stopped.
     * In emulator mode each command is delayed by one second.
     */
    public void startProducer(final List<UiObdCommandWrapper> commandList){
        isStopProducer = false;
        // Captured so that a stopProducer call made after this start ends this producer even if a
        // later start clears isStopProducer again.
        final int stopCountAtStart = stopCount;
        Runnable producer = new Runnable() {
            @Override
            public void run() {

                for (UiObdCommandWrapper uiObdCommandWrapper : commandList) {

                    if(isStopProducer || stopCount != stopCountAtStart) {
                        break;
                    }

                    // Read again for every command, so switching emulator mode takes effect
                    // mid-list; an interrupted sleep is only logged and the command is still
                    // queued.
                    if (SettingsActivity.isEmulatorModeEnabled(getApplicationContext())){
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                    // Blocks while the consumer still holds a job, which paces the producer to the
                    // speed of command execution.
                    queueJob(new ObdCommandJob(uiObdCommandWrapper));
                }
            }
        };
        executor.execute(producer);
    }

    /**
     * Queues the commands of the list over and over, in order, until the producer is stopped.
     * In emulator mode each command is delayed by 300 ms.
     */
    public void startProducerInfinitely(final List<UiObdCommandWrapper> commandList){

        isStopProducer = false;
        final int stopCountAtStart = stopCount;

        Runnable producer = new Runnable() {
            @Override
            public void run() {

                // An empty list ends the task at once; otherwise get(0) would fail.
                if(commandList.isEmpty()){
                    return;
                }
                int i = 0;

                while (true) {

                    if(isStopProducer || stopCount != stopCountAtStart) {
                        break;
                    }

                    if (SettingsActivity.isEmulatorModeEnabled(getApplicationContext())){
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                    // The index wraps to 0 after the last element; with three commands the order
                    // is 0, 1, 2, 0, 1, and so on.
                    queueJob(new ObdCommandJob(commandList.get(i)));
                    i++;
                    if(i >= commandList.size()){
                        i=0;
                    }

                }
            }
        };
        executor.execute(producer);
    }

    /**
     * Numbers the job and puts it on the queue, blocking while the queue is full.
     */
    public void queueJob(ObdCommandJob job) {
        queueCounter++;
        Log.d(TAG, "Adding job[" + queueCounter + "] to queue..");
        job.setId(queueCounter);
        try {
            queue.put(job);
            Log.d(TAG, "Job queued successfully.");
        } catch (InterruptedException e) {
            // An interrupted put leaves the job off the queue, so the consumer never sees it and
            // this state is its only result.
            job.setState(ObdCommandJob.ObdCommandJobState.QUEUE_ERROR);
            Log.logCrashlyticsException(e);
            Log.e(TAG, "Failed to queue job.");
        }
    }

    /**
     * Loops until the thread is interrupted, taking one job at a time; every taken job ends in
     * onResult, whether it ran, failed or was skipped.
     */
    private void executeQueue() throws InterruptedException {
        Log.d(TAG, "Executing queue..");

        while (!Thread.currentThread().isInterrupted()) {
            ObdCommandJob job = null;
            try {
                job = queue.take();

                Log.d(TAG, "Taking job[" + job.getId() + "] from queue..");

                // Only NEW jobs run; any other state is logged, and the job still reaches onResult
                // below.
                if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NEW)) {
                    Log.d(TAG, "Job state is NEW. Run it..");
                    job.setState(ObdCommandJob.ObdCommandJobState.RUNNING);
                    // Emulator mode needs no socket because it reads a demo stream instead.
                    if (socket != null || SettingsActivity.isEmulatorModeEnabled(getApplicationContext())){
                        boolean hasCommandExecuted = false;
                        int attempts = 0;
                        // Misunderstood commands are sent again, up to three times in all
                        while (!hasCommandExecuted){

                            try {
                                InputStream in = null;
                                OutputStream out = null;
                                if (SettingsActivity.isEmulatorModeEnabled(getApplicationContext())) {
                                    // A number from 0 to 99 picks the demo answer; writes go to a
                                    // no-op stream and are dropped.
                                    int randomNumber = (int) (Math.random() * 100);
                                    in = job.getCommand().getDemoStream(randomNumber);
                                    out = new OutputStream() {
                                        @Override
                                        public void write(int b) throws IOException {
                                        }
                                    };
                                } else {
                                    in = socket.getInputStream();
                                    out = socket.getOutputStream();
                                }
                                // A MisunderstoodCommandException repeats the send; the third one,
                                // like any other exception, leaves both loops for the outer
                                // catches.
                                job.getCommand().run(in, out);
                                hasCommandExecuted = true;
                            } catch (MisunderstoodCommandException e) {
                                Log.w(TAG, "#executeQueue()", e);
                                // The first two misunderstood attempts loop and send again; the
                                // third is rethrown.
                                if (++attempts == 3) {
                                    throw e;
                                }
                            }
                        }
                    } else {
                        job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR,
                                "Can't run command on a closed socket.");
                        String msg = "Can't run command on a closed socket.";
                        Log.logCrashlyticsException(new Throwable(msg));
                        Log.e(TAG, msg);
                        // With no socket, each queued job fails at once; the pause holds the loop
                        // to at most one such failure per 100 ms.
                        Thread.sleep(100);
                    }
                } else {
                    Log.logCrashlyticsException(new Throwable("Job state was not new, so it shouldn't be in queue. BUG ALERT!"));
                    Log.e(TAG, "Job state was not new, so it shouldn't be in queue. BUG ALERT!");
                }
            } catch (InterruptedException e) {
                Log.logCrashlyticsException(e);
                // Re-setting the interrupt flag makes the while condition end the loop after this
                // job's onResult.
                Thread.currentThread().interrupt();
            } catch (UnsupportedCommandException e) {
                Log.logCrashlyticsException(e);
                if (job != null) {
                    job.setState(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED, "Not supported command!");
                }
                Log.d(TAG, "Command not supported. -> " + e.getMessage());
            } catch (IOException io) {
                Log.logCrashlyticsException(io);
                if (job != null) {
                    // A message containing "Broken pipe" is reported as BROKEN_PIPE, apart from
                    // other I/O errors, which become EXECUTION_ERROR.
                    if(io.getMessage() != null && io.getMessage().contains("Broken pipe")) {
                        job.setState(ObdCommandJob.ObdCommandJobState.BROKEN_PIPE, io.getMessage());
                    } else {
                        job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR, io.getMessage());
                    }
                }
                Log.e(TAG, "IO error. -> " + io.getMessage());
            } catch (Exception e) {
                Log.logCrashlyticsException(e);
                if (job != null) {
                    job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR, e.getMessage());
                }
                Log.e(TAG, "Failed to run command. -> " + e.getMessage());
            }

            if (job != null) {
                job.onResult();
            }
        }
    }

    /**
     * Create a custom notification for top notification bar in device notifications list.
     */
    public Notification getNotification(String title, String text, int icon,
                                        boolean onGoing, boolean vibrate) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; recent Android versions require an explicit
        // mutability flag on a PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, MainActivity.CONNECT_CHANNEL_ID);
        notificationBuilder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis());

        // An ongoing notification cannot be swiped away; otherwise it is removed when tapped.
        if (onGoing) {
            notificationBuilder.setOngoing(true);
        } else {
            notificationBuilder.setAutoCancel(true);
        }
        if (vibrate) {
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        return notificationBuilder.build();
    }

    public void closeBluetoothConnection() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, e.getMessage());
            }
            // Cleared even when close throws, so later jobs see no connection.
            socket = null;
        }
    }

    public @Nullable ObdSocket getSocket() {
        return socket;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setSocket(@Nullable ObdSocket socket) {
        this.socket = socket;
    }

    private byte hexCharToByte(char hexChar) {
        return (byte) hexChar;
    }

    public class ObdServiceBinder extends Binder {
        public ObdService getService() {
            return ObdService.this;
        }
    }

    public void stopProducer() {
        isStopProducer = true;
        // Takes effect at the producer's next check, so a job already blocked in queueJob is still
        // queued after this call.
        stopCount++;
    }

}
