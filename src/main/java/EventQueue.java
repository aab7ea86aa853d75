/**
 * Fixed 256-slot ring buffer of int events. Push writes at the masked write position and pop reads
 * and advances the read position. A pop on an empty buffer sleeps 100 ms and returns 0.
 */
public class EventQueue {
   private int[] buffer = new int[256];
   private int writePos = 0;
   private int readPos = 0;

   public boolean hasPending() {
      this.writePos &= 255;
      return this.writePos != this.readPos;
   }

   public void push(int value) {
      int idx = this.writePos++ & 255;
      this.buffer[idx] = value;
   }

   public int pop() {
      if ((this.writePos & 255) == this.readPos) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }

         return 0;
      } else {
         int value = this.buffer[this.readPos];
         ++this.readPos;
         this.readPos &= 255;
         return value;
      }
   }
}
