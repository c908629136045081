/*
 * Task service whose posting notification id is one above the base service's.
 */
package nu.welriza.moondeck.compose;

import nu.welriza.moondeck.task.TaskService;

public final class PostalService
extends TaskService {
   public PostalService(){
      super("PostalService");
   }

   @Override
   protected int POSTING_NOTIFICATION() {
      return super.POSTING_NOTIFICATION() + 1;
   }
}
