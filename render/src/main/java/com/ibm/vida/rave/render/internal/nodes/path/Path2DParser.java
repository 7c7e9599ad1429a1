/*
 * Parses an SVG path data string and replays it as calls on a Path2DHandler. parse reads one
 * command letter at a time and dispatches to a handler method, which consumes as many argument
 * groups as follow and emits moveTo, lineTo, curve, arc or closePath calls. The current point, the
 * subpath start and the last control point are shared fields, so lowercase and smooth commands
 * depend on the commands before them. An argument loop ends when a number fails to parse at the
 * next command letter, leaving idx there. An unknown letter reports its index through path.fail
 * and stops parsing.
 */
package com.ibm.vida.rave.render.internal.nodes.path;

import com.ibm.vida.rave.core.geom.Path2DHandler;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;

public final class Path2DParser {
  private final Path2DHandler path;

  // SVG path state
  private double currentX;
  private double currentY;
  /**
   * Last control point of the previous curve, or the current point after other commands. Smooth S
   * and T commands reflect it about the current point.
   */
  private double xCenter;
  private double yCenter;
  /**
   * Start of the current subpath. moveto sets it, and z/Z restores it as the current point.
   */
  private double startX;
  private double startY;
  /**
   * Read position in d. Each helper advances it past exactly what it consumes.
   */
  private int idx;
  private String d;
  private int dLength;
  private boolean fail; // flag for invalid d attribute

  /**
   * One-character cache for getChar. An index of -1 means nothing is cached.
   */
  private char currentChar = '\0';
  private int currentCharIdx = -1;

  public Path2DParser(Path2DHandler path) {
    this.path = path;
  }

  /**
   * A null string does nothing, not even startPath.
   */
  public void parse(String pathStr) {
    if (pathStr != null) {
      idx = 0;
      currentX = xCenter = currentY = yCenter = 0.0;
      currentChar = '\0';
      // The cache must be reset because d changes. Otherwise a character from the previous string
      // at a matching index would be returned.
      currentCharIdx = -1;

      d = pathStr;
      dLength = d.length();
      path.startPath();
      while (idx < dLength) {
        // Clears the flag left by the argument loop that just ended, since every such loop exits
        // only by setting it.
        fail = false;
        skipWhitespace();
        if (idx >= dLength) {
          break;
        }
        // Reads the command letter and moves past it, so handlers start at its first argument.
        char command = getChar(idx++);
        switch (command) {
          // m, M
          case 'm':
            _moveTo(false);
            break;
          case 'M':
            _moveTo(true);
            break;
          // l, L
          case 'l':
            _lineTo(false, true, true);
            break;
          case 'L':
            _lineTo(true, true, true);
            break;
          // z, Z
          case 'z':
          case 'Z':
            path.closePath();
            // After closing, the current point returns to the subpath start, so following relative
            // commands count from there.
            currentX = xCenter = startX;
            currentY = yCenter = startY;
            break;
          // h, H
          case 'h':
            _lineTo(false, false, true);
            break;
          case 'H':
            _lineTo(true, false, true);
            break;
          // v, V
          case 'v':
            _lineTo(false, true, false);
            break;
          case 'V':
            _lineTo(true, true, false);
            break;
          // c, C
          case 'c':
            _bezierCurveTo(false, false);
            break;
          case 'C':
            _bezierCurveTo(true, false);
            break;
          // s, S
          case 's':
            _bezierCurveTo(false, true);
            break;
          case 'S':
            _bezierCurveTo(true, true);
            break;
          // q, Q
          case 'q':
            _quadraticCurveTo(false, false);
            break;
          case 'Q':
            _quadraticCurveTo(true, false);
            break;
          // t, T
          case 't':
            _quadraticCurveTo(false, true);
            break;
          case 'T':
            _quadraticCurveTo(true, true);
            break;
          // a, A
          case 'a':
            _arcTo(false);
            break;
          case 'A':
            _arcTo(true);
            break;
          default:
            // idx has already passed the bad letter, so idx - 1 is its index. For example, in M0
            // 0X the X at index 4 is reported.
            path.fail(idx - 1);
            return;
        }
      }
    }
  }

  private void skipWhitespace() {
    while (idx < dLength) {
      switch (getChar(idx)) {
        case 0x0009: // tab
        case 0x000a: // line feed
        case 0x000d: // carriage return
        case 0x0020: // space
          idx += 1;
          break;
        default:
          return;
      }
    }
  }

  /**
   * Allows at most one comma, with optional whitespace on both sides, between arguments. A second
   * comma is left for number() to reject.
   */
  private void skipWhitespaceComma() {
    skipWhitespace();
    if (idx < dLength && getChar(idx) == ',') {
      idx += 1;
      skipWhitespace();
    }
  }

  private void sign() {
    if (idx < dLength) {
      char c = getChar(idx);
      if (c == '-' || c == '+') {
        idx += 1;
      }
    }
  }

  /**
   * When optional is false, fail is set if a non-digit character is met before any digit. When
   * optional is true, zero digits are accepted.
   */
  private void digitSequence(boolean optional) {
    boolean found = optional;
    while (idx < dLength) {
      switch (getChar(idx)) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          idx += 1;
          found = true;
          break;
        default:
          if (!optional && !found) {
            fail = true;
          }
          return;
      }
    }
  }

  /**
   * Consumes an e or E, then an optional sign, then digits that are required.
   */
  private void exponent() {
    if (idx < dLength) {
      char c = getChar(idx);
      if (c == 'e' || c == 'E') {
        idx += 1;
        sign();
        digitSequence(false);
      }
    }
  }

  /**
   * Matches digits, an optional fraction whose dot must be followed by digits, and an optional
   * exponent, then parses the text from start to idx. For -1.5e3 all six characters are consumed
   * and passed to Lang.parseNumber. An input of .5 is accepted, while 1.x fails at the dot.
   */
  private double parseNumber(int start) {
    digitSequence(true);
    if (idx < dLength && getChar(idx) == '.') {
      idx += 1;
      digitSequence(false);
      if (fail) {
        return Double.NaN;
      }
    }
    if (idx < dLength) {
      exponent();
    }

    // This happens at a command letter or at the end of input. idx is left unchanged, which lets
    // argument loops stop without swallowing the next command.
    if (idx == start) {
      // No chars consumed
      fail = true;
      return Double.NaN;
    }

    // fail ends up true exactly when this result is NaN.
    double result = Lang.parseNumber(d.substring(start, idx));
    fail = Double.isNaN(result);
    return result;
  }

  private double number() {
    int start = idx;
    sign();
    return parseNumber(start);
  }

  /**
   * Used for arc radii. A leading minus is not consumed, so nothing is matched and the number
   * fails.
   */
  private double nonNegativeNumber() {
    int start = idx;
    if (idx < dLength && getChar(idx) == '+') {
      idx += 1;
    }
    return parseNumber(start);
  }

  private double whitespaceCommaNumber() {
    skipWhitespaceComma();
    return number();
  }

  /**
   * Called with true for the first argument after a command letter, where a comma is not allowed.
   * For example, L,1 2 fails at the comma, and the main loop then reports the comma as an unknown
   * command.
   */
  private double whitespaceOptCommaNumber(boolean firstSkipWSOnly) {
    // Skip leading COMMA if param is false.
    if (firstSkipWSOnly) {
      skipWhitespace();
    } else {
      skipWhitespaceComma();
    }
    return number();
  }

  private double whitespaceCommaNonNegativeNumber() {
    skipWhitespaceComma();
    return nonNegativeNumber();
  }

  private double whitespaceOptCommaNonNegativeNumber(boolean firstSkipWSOnly) {
    // Skip leading COMMA if param is false.
    if (firstSkipWSOnly) {
      skipWhitespace();
    } else {
      skipWhitespaceComma();
    }
    return nonNegativeNumber();
  }

  /**
   * Reads one character that must be 0 or 1 and returns it as a boolean. Any other character, or
   * the end of input, sets fail and leaves idx in place. Because only one character is taken, 11
   * yields two flags.
   */
  private boolean flag() {
    skipWhitespaceComma();
    boolean bReturn = true;
    if (idx < dLength) {
      char c = getChar(idx);
      if (c == '0') {
        bReturn = false;
      } else if (c != '1') {
        fail = true;
      }
    } else {
      fail = true;
    }
    if (!fail) {
      idx += 1;
    }
    return bReturn;
  }

  // moveto
  // | (wsp* moveto-argument-sequence)
  private void _moveTo(boolean absolute) {
    // As with other commands, the first coordinate may not be preceded by a comma.
    skipWhitespace();

    double endpointX = number();
    if (fail) {
      return;
    }

    double endpointY = whitespaceCommaNumber();
    if (fail) {
      return;
    }

    // Relative to the current point. For the first command of a string, that point is (0,0) after
    // the reset in parse.
    if (!absolute) {
      endpointX += currentX;
      endpointY += currentY;
    }

    path.moveTo(endpointX, endpointY);

    // Also records the subpath start for z/Z and makes this the reference point for the implicit
    // linetos that follow.
    currentX = xCenter = startX = endpointX;
    currentY = yCenter = startY = endpointY;

    // If a moveto is followed by multiple pairs of coordinates,
    // the subsequent pairs are treated as implicit lineto commands.
    skipWhitespaceComma();
    // Remaining pairs are drawn in the same absolute or relative mode. With no more pairs, _lineTo
    // fails on its first number and draws nothing.
    _lineTo(absolute, true, true);
  }

  // Handles lineto, horizontal lineto and vertical lineto
  // { (wsp* lineto-argument-sequence) }+
  // | { (wsp* "H" wsp* coordinate)+) }+
  // | { (wsp* "V" wsp* coordinate)+) }+
  private void _lineTo(boolean absolute, boolean hasY, boolean hasX) {
    // hasX and hasY select L (both), H (x only) or V (y only), and the missing coordinate is taken
    // from the current point. Each relative pair counts from the point reached by the previous
    // one: l 1 1 1 1 from (0,0) draws to (1,1), then to (2,2).
    double x, y;
    boolean skipInitialWsp = true;

    // Runs until a number fails; the returns inside are the only way out.
    while (true) {
      x = y = 0.0;
      // Handle x coordinate
      if (hasX) {
        x = whitespaceOptCommaNumber(skipInitialWsp);
        skipInitialWsp = false;
        if (fail) {
          return;
        }
        if (!absolute) {
          x += currentX;
        }
      } else {
        x = currentX;
      }

      // Handle y coordinate
      if (hasY) {
        y = whitespaceOptCommaNumber(skipInitialWsp);
        if (fail) {
          return;
        }
        if (!absolute) {
          y += currentY;
        }
      } else {
        y = currentY;
      }

      // Draw line
      path.lineTo(x, y);

      // Update current state
      currentX = xCenter = x;
      currentY = yCenter = y;

      skipInitialWsp = false;
    }
  }

  // Handles quadratic beziers and smooth quadratic beziers
  // { (wsp* quadratic-bezier-argument-sequence)+ }+
  // | { (wsp* "T" wsp* smooth-quadratic-bezier-argument)+) }+
  private void _quadraticCurveTo(boolean absolute, boolean isSmooth) {
    double controlX, controlY, endpointX, endpointY;
    boolean skipInitialWsp = true;

    while (true) {
      // Grab control coordinates
      if (isSmooth) {
        // Reflects the previous control point about the current point. A current point of (10,10)
        // and xCenter/yCenter of (6,8) give (14,12). After a command that sets xCenter to the
        // current point, the reflection equals the current point.
        controlX = (currentX * 2.0) - xCenter;
        controlY = (currentY * 2.0) - yCenter;
      } else {
        controlX = whitespaceOptCommaNumber(skipInitialWsp);
        skipInitialWsp = false;
        if (fail) {
          return;
        }
        controlY = whitespaceCommaNumber();
        if (fail) {
          return;
        }
      }

      // Grab endpoint coordinates
      endpointX = whitespaceOptCommaNumber(skipInitialWsp);
      if (fail) {
        return;
      }
      endpointY = whitespaceCommaNumber();
      if (fail) {
        return;
      }

      // Relative offsets all use the current point from before this segment. The reflected control
      // point is already absolute, so it is not shifted.
      if (!absolute) {
        if (!isSmooth) {
          controlX += currentX;
          controlY += currentY;
        }
        endpointX += currentX;
        endpointY += currentY;
      }

      // Draw curve
      path.quadraticCurveTo(controlX, controlY, endpointX, endpointY);

      // Update current state
      currentX = endpointX;
      currentY = endpointY;
      // Stored so that a following smooth command can reflect it.
      xCenter = controlX;
      yCenter = controlY;

      skipInitialWsp = false;
    }
  }

  // Handles bezier and smooth (shorthand/reflexive) bezier
  // { (wsp* bezier-argument-sequence)+ }+
  // | { (wsp* "S" wsp* smooth-bezier-argument-sequence)+ }+
  private void _bezierCurveTo(boolean absolute, boolean isSmooth) {
    double control1X, control1Y, control2X, control2Y, endpointX, endpointY;
    boolean skipInitialWsp = true;

    while (true) {
      // Grab control coordinates
      if (isSmooth) {
        control1X = (currentX * 2.0) - xCenter;
        control1Y = (currentY * 2.0) - yCenter;
      } else {
        control1X = whitespaceOptCommaNumber(skipInitialWsp);
        skipInitialWsp = false;
        if (fail) {
          return;
        }
        control1Y = whitespaceCommaNumber();
        if (fail) {
          return;
        }
      }
      // The second control point and the endpoint are read in both modes, so S supplies only these
      // four numbers.
      control2X = whitespaceOptCommaNumber(skipInitialWsp);
      if (fail) {
        return;
      }
      control2Y = whitespaceCommaNumber();
      if (fail) {
        return;
      }

      // Grab endpoint coordinates
      endpointX = whitespaceCommaNumber();
      if (fail) {
        return;
      }
      endpointY = whitespaceCommaNumber();
      if (fail) {
        return;
      }

      if (!absolute) {
        if (!isSmooth) {
          control1X += currentX;
          control1Y += currentY;
        }
        control2X += currentX;
        control2Y += currentY;
        endpointX += currentX;
        endpointY += currentY;
      }

      // Draw curve
      path.bezierCurveTo(control1X, control1Y, control2X, control2Y, endpointX, endpointY);

      // Update current state
      currentX = endpointX;
      currentY = endpointY;
      // The second control point is the one a following smooth command reflects.
      xCenter = control2X;
      yCenter = control2Y;

      skipInitialWsp = false;
    }
  }

  /**
   * Reads rx, ry, axis rotation, two flags and an endpoint for each segment, repeating like the
   * other argument loops.
   */
  private void _arcTo(boolean absolute) {
    double rx, ry, rxAxisRotation, endpointX, endpointY;
    boolean largeArcFlag, sweepFlag;

    boolean skipInitialWsp = true;

    while (true) {
      // A minus sign on either radius fails the segment.
      rx = whitespaceOptCommaNonNegativeNumber(skipInitialWsp);
      if (fail) {
        return;
      }

      ry = whitespaceCommaNonNegativeNumber();
      if (fail) {
        return;
      }

      rxAxisRotation = whitespaceCommaNumber();
      if (fail) {
        return;
      }

      largeArcFlag = flag();
      if (fail) {
        return;
      }

      sweepFlag = flag();
      if (fail) {
        return;
      }

      endpointX = whitespaceCommaNumber();
      if (fail) {
        return;
      }

      endpointY = whitespaceCommaNumber();
      if (fail) {
        return;
      }

      if (!absolute) {
        endpointX += currentX;
        endpointY += currentY;
      }

      // If start and end are the same, do nothing, otherwise draw arc.
      if ((currentX != endpointX) || (currentY != endpointY)) {
        if ((rx == 0) || (ry == 0)) {
          // Consider arcs with radii=0 to be a lineTo

          // Draw line
          path.lineTo(endpointX, endpointY);
        } else {
          // Draw arc
          path.arcTo(currentX, currentY, rx, ry, rxAxisRotation, largeArcFlag, sweepFlag, endpointX, endpointY);
        }

        // Update current state
        currentX = xCenter = endpointX;
        currentY = yCenter = endpointY;
      }

      skipInitialWsp = false;
    }
  }

  /**
   * Returns the cached character when the same index is read again, since helpers often peek at
   * idx more than once. Callers must keep index below dLength.
   */
  private char getChar(int index) {
    if (this.currentCharIdx != index) {
      this.currentCharIdx = index;
      this.currentChar = this.d.charAt(index);
    }
    return this.currentChar;
  }

}
