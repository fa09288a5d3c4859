package com.MelbeRel.EnMesh.ble;

import android.content.Context;

import com.MelbeRel.EnMesh.GattConnectService;

import java.util.ArrayDeque;

/**
 * Sends queued commands to the mesh node one at a time through GattConnectService. Each command
 * carries the request code it was queued under; the service returns that code in its broadcasts.
 * The caller calls sendNext again once the answer to the previous command has arrived.
 */
public class GattWriter {

    private static class Command {
        final int what;
        final byte[] value;

        Command(int what, byte[] value) {
            this.what = what;
            this.value = value;
        }
    }

    private final Context context;
    private final ArrayDeque<Command> queue = new ArrayDeque<>();
    /** The command sent last, whose answer is awaited. */
    private Command current;

    public GattWriter(Context context) {
        this.context = context.getApplicationContext();
    }

    public void enqueue(int what, byte[] command) {
        queue.add(new Command(what, command));
    }

    /**
     * Sends the head of the queue. When the service can't send it (no connection yet), the
     * command stays at the head, a reconnect is asked for, and it is sent once the link is ready.
     */
    public void sendNext() {
        Command command = queue.poll();
        if (command == null) {
            return;
        }
        current = command;
        boolean started = BleCommands.isRead(command.value)
                ? GattConnectService.read(command.what)
                : GattConnectService.write(command.what, command.value);
        if (!started) {
            queue.addFirst(command);
            GattConnectService.reconnect(context, this::sendNext);
        }
    }

    /**
     * Sends the last command again, when its write or read failed or the link dropped before its
     * answer came; sendNext reconnects first when the link is down.
     */
    public void resend() {
        if (current != null && queue.peekFirst() != current) {
            queue.addFirst(current);
        }
        sendNext();
    }

    public boolean isQueueEmpty() {
        return queue.isEmpty();
    }
}
