public class cGame33 {

   // Moves the cursor on a three-column grid of five items plus a confirm button at index 5.
   static final void moveCursor(int step) {
      int next = cGame.cursorIndex + step;
      // Left and right never wrap between rows, and down reaches index 5 only with three selected.
      if(step == -1 && next >= 0 && next % 3 != 2 || step == 1 && next % 3 != 0 && next < 5 || step == -3 && next >= 0 || step == 3 && next < 5) {
         cGame.cursorIndex = next;
      } else if(step == 3 && next >= 5 && cGame.selectedCount == 3) {
         cGame.cursorIndex = 5;
      }

   }
}
