/*
 * Checks that TestActionThread keeps what its own call throws: two threads run at once, and after
 * join only the failing one reports an exception, with its message.
 */
package velvinex.utils.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestActionThreadTest {

  @Test
  public void keepsTheExceptionOfItsCall() throws Exception {
    TestActionThread failing = new TestActionThread("x") {
      public Object call() throws Exception {
        throw new Exception("boom");
      }
    };
    TestActionThread passing = new TestActionThread("y") {
      public Object call() {
        return null;
      }
    };
    failing.start();
    passing.start();
    failing.join();
    passing.join();
    assertTrue(failing.wasException());
    assertEquals("boom", failing.getException().getMessage());
    assertFalse(passing.wasException());
  }
}
