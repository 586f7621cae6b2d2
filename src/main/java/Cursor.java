/**
 * No target cursor exists in this build: instance stays null, so PathMover skips the refresh.
 */
final class Cursor {
   static Cursor instance;

   void refresh() {
   }
}
