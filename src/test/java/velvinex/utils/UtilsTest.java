package velvinex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.Test;

import velvinex.utils.test.TestActionThread;

public class UtilsTest {

  @Test
  public void isLikeMatchesWholeStrings() {
    assertTrue(StringUtils.isLike("ABC", "A%", '%', '_'));
    assertTrue(StringUtils.isLike("ABC", "%", '%', '_'));
    assertTrue(StringUtils.isLike("", "%", '%', '_'));
    assertTrue(StringUtils.isLike("ABC", "A%C%", '%', '_'));
    assertTrue(StringUtils.isLike("ABC", "_B_", '%', '_'));
    assertFalse(StringUtils.isLike("ABC", "AB", '%', '_'));
    assertFalse(StringUtils.isLike("ABC", "__", '%', '_'));
    assertFalse(StringUtils.isLike("AB", "A_%B", '%', '_'));
  }

  @Test
  public void dateFormatterReadsDatesAndTimes() throws Exception {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    DateFormatter formatter = new DateFormatter();
    assertEquals("2024-03-04 00:00:00", format.format(formatter.parseDate("2024-03-04")));
    assertEquals("2024-03-04 05:06:07", format.format(formatter.parseDate("2024-03-04 05:06:07")));
    for (String bad : new String[] { "04.03.2024", "2024-03-04 05", "2024-13-01", "2024-03-04x" })
      try {
        formatter.parseDate(bad);
        fail(bad);
      } catch (ParseException expected) {
      }
  }

  @Test
  public void testActionThreadKeepsItsException() throws Exception {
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
