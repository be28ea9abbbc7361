/*
 * Switches the client to playing against the computer. It marks remoteCpu, tags the opponent's
 * name with (CPU) on the GL view, disables take-back, clears the local turn and queues the CPU's
 * first move.
 */
package chess.bluetooth.game;

public class CpuStartTask implements Runnable {
    public final ClientGameController controller;
    public CpuStartTask(ClientGameController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        controller.remoteCpu = true;
        controller.names[1] = controller.names[1] + "(CPU)";
        controller.view.glView.queueEvent(new ClientNameEvent(controller.view, controller.names[1]));
        controller.canTakeBack = false;
        controller.localTurn = false;
        controller.workerHandler.post(new CpuTurnTask(controller));
    }
}
