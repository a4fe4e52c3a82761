/*
 * Tests KeyState's polled key model without the emulator. Each test writes the live bit set
 * keyBits directly, calls poll to take a snapshot, and then queries pressed and held states, so
 * resetKeys has to run first to clear the live bits and the last snapshot together.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class KeyStateTest
{
  @Before
  public void reset()
  {
    // Without this, bits or a snapshot left by an earlier test would show as held or pressed here.
    KeyState.resetKeys();
  }

  @Test
  public void pressIsReportedOnlyOnTheFirstPollAndHeldUntilRelease()
  {
    KeyState.keyBits = KeyState.keyCodeToMask(5);
    KeyState.poll();
    assertTrue(KeyState.isPressedCode(262144));
    assertTrue(KeyState.isHeld(262144));
    // The second poll sees the same bits, so the press is no longer new while the hold remains.
    KeyState.poll();
    assertFalse(KeyState.isPressedCode(262144));
    assertFalse(KeyState.anyPressed());
    assertTrue(KeyState.isHeld(262144));
    KeyState.keyBits = 0;
    KeyState.poll();
    assertFalse(KeyState.isHeld(262144));
    assertTrue(KeyState.isPressedCode(0));
  }

  @Test
  public void resetClearsLiveAndPolledKeys()
  {
    KeyState.keyBits = 1;
    KeyState.poll();
    KeyState.resetKeys();
    assertEquals(0, KeyState.keyBits);
    assertFalse(KeyState.isHeld(1));
    assertFalse(KeyState.anyPressed());
  }

  @Test
  public void phoneCodesMapToTheGameMasks()
  {
    // Game keys arrive negated (-1..-7) and are mapped by their magnitude; digits, * and # by character.
    int[] codes = { 1, 2, 3, 4, 5, 6, 7, '2', '8', '4', '6', '5', '0', '*', '#' };
    int[] masks = { 1, 2, 4, 8, 262144, 65536, 131072, 1, 2, 4, 8, 262144, 16, 16384, 32768 };
    for (int i = 0; i < codes.length; i++) {
      assertEquals("code " + codes[i], masks[i], KeyState.keyCodeToMask(codes[i]));
    }
    assertEquals(0, KeyState.keyCodeToMask(99));
    // confirm = fire | left soft, back = right soft | code 11
    assertEquals(327680, KeyState.keyCodeToMask(5) | KeyState.keyCodeToMask(6));
    // 655360 minus the right soft mask 131072 leaves 524288, the mask code 11 has to yield.
    assertEquals(655360, KeyState.keyCodeToMask(7) | KeyState.keyCodeToMask(11));
  }
}
