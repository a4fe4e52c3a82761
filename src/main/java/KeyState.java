/**
 * Turns a stream of key bitmasks into held, newly pressed and released sets, one step per poll.
 * poll takes the next state from a six-slot ring queue, or from keyBits when the queue is empty,
 * and compares it with the previous state. It also watches for the same mask being pressed twice
 * in quick succession. resetKeys clears all of this state.
 */
public class KeyState
{
  private static int keysDown;
  private static int keysPressed;
  private static int keysReleased;
  private static int lastPressed;
  private static int pendingKey;
  private static int holdTicks;
  public static int keyBits;
  private static int[] keyHistory = new int[6];
  private static int historyHead;
  private static int historyTail;

  public static void resetKeys()
  {
    keysPressed = keysDown = keysReleased = lastPressed = pendingKey = holdTicks = keyBits = 0;
    for (int i = 0; i < 6; i++) {
      keyHistory[i] = 0;
    }
    historyTail = historyHead = 0;
  }

  private static int nextKeyState()
  {
    // The queue is empty when head equals tail.
    if (historyHead == historyTail) return keyBits;
    int state = keyHistory[historyTail];
    historyTail = (historyTail + 1) % 6;
    return state;
  }

  public static void poll()
  {
    int i = nextKeyState();
    // Pressed bits are set now but not before, and released bits the reverse; going from 0101 to
    // 0110 gives pressed 0010 and released 0001.
    keysPressed = (i & (keysDown ^ 0xFFFFFFFF));
    keysReleased = (keysDown & (i ^ 0xFFFFFFFF));
    keysDown = i;
    holdTicks += 1;

    if (keysPressed != 0) {
      // holdTicks is zeroed on a press and then counts polls. A new press of the same mask up to 5
      // polls later sets lastPressed for that one poll, while a different mask or a later press
      // starts a new wait.
      if ((pendingKey != 0) && (holdTicks < 6)) {
        if (pendingKey == keysPressed) {
          lastPressed = keysPressed;
          pendingKey = 0;
        } else {
          holdTicks = 0;
          lastPressed = 0;
          pendingKey = keysPressed;
        }
      } else {
        holdTicks = 0;
        lastPressed = 0;
        pendingKey = keysPressed;
      }
    }
    else if (lastPressed != 0)
      lastPressed = 0;
  }

  public static boolean isHeld(int mask)
  {
    return (keysDown & mask) != 0;
  }

  public static boolean anyPressed()
  {
    return keysPressed != 0;
  }

  public static boolean isPressedCode(int mask)
  {
    // A zero mask asks whether nothing was pressed this poll.
    if ((mask == 0) && (keysPressed == 0)) return true;
    return (keysPressed & mask) != 0;
  }

  public static int keyCodeToMask(int keyCode)
  {
    // Several codes share one bit, including MIDP's digit key codes 48 to 57; an unlisted code
    // maps to 0.
    switch (keyCode) {
    case 1:
    case 50:
    case 116:
      return 1;
    case 2:
    case 56:
    case 98:
      return 2;
    case 3:
    case 52:
    case 102:
      return 4;
    case 4:
    case 54:
    case 104:
      return 8;
    case 5:
    case 53:
    case 103:
      return 262144;
    case 6:
      return 65536;
    case 7:
      return 131072;
    case 11:
      return 524288;
    case 35:
    case 106:
      return 32768;
    case 42:
    case 117:
      return 16384;
    case 48:
    case 109:
      return 16;
    case 49:
    case 114:
      return 32;
    case 51:
    case 121:
      return 128;
    case 55:
    case 118:
      return 2048;
    case 57:
    case 110:
      return 8192;
    }

    return 0;
  }
}
