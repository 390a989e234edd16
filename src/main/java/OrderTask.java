/**
 * Places the activation order of one ActivationCanvas through OrderService,
 * then shows whether it succeeded.
 */
final class OrderTask implements Runnable {

  private static final byte STATE_SUCCEEDED = 2;
  private static final byte STATE_FAILED = 3;

  private final ActivationCanvas canvas;

  OrderTask(final ActivationCanvas canvas) {
    this.canvas = canvas;
  }

  public final void run() {
    // CHECK: an activation that OrderService recorded counts without a new order
    OrderService.state = 0;
    boolean paid = OrderService.doInStateOrdering(0) == OrderService.STATE_COMPLETED;
    if (!paid) {
      // START -> ORDERING: OrderService sends the request on its own thread
      OrderService.doInStateOrdering(0);
      while (OrderService.state == 2) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          // keep waiting for the answer
        }
      }
      paid = OrderService.doInStateOrdering(0) == OrderService.STATE_COMPLETED;
    }
    if (paid) {
      ActivationCanvas.saveInt("hasPayed", 1);
    }
    ActivationCanvas.applyState(this.canvas, paid ? STATE_SUCCEEDED : STATE_FAILED);
  }
}
