/**
 * Prints a throwable and each of its stack frames to standard error; as a thread's
 * uncaught-exception handler, it first names the thread.
 */
public class Handler implements Thread.UncaughtExceptionHandler {
   public static void handle(Throwable e) {
      System.err.println(e);
      for(Object o: e.getStackTrace()) {
         System.err.println("\tat "+o);
      }
   }
   @Override
   public void uncaughtException(Thread t, Throwable e) {
      System.err.println("Exception in thread \""+t.getName()+"\":");
      handle(e);
   }
}
