/*
 * Holds fixed lookup tables and constants as public static final fields with no methods, so
 * callers read the arrays directly by index. Several arrays share a length, so one index is valid
 * across each group. Descriptions, names, offsets and weights each hold eighteen entries, so any
 * index from 0 to 17 works for all four. Codes and suitCount hold three entries each, and flags
 * and indices hold five each.
 */
package com.midadex.cards;

public class GeneralData {
  /**
   * Three entries, the same count as suitCount, so an index from 0 to 2 is valid in both.
   */
  public static final String[]   codes  = new String[] {
    "mo",
    "sp",
    "m8"
  };

  public static final int[]    suitCount = new int[] {
    10,
    10,
    10
  };

  /**
   * Five entries. The first four equal 1, and the last, 0x0007, has bits 0, 1 and 2 set (1 + 2 +
   * 4).
   */
  public static final int[]    flags = new int[] {
    0x0001,
    0x0001,
    0x0001,
    0x0001,
    0x0007
  };

  /**
   * One-based values, so indices[i] equals i + 1 for each i from 0 to 4, which matches the length
   * of flags.
   */
  public static final int[]    indices = new int[] {
    1, 2, 3, 4, 5
  };

  /**
   * Eighteen entries. The group 1, 31, 116, 146 repeats four times to fill indices 0 to 15, and
   * indices 16 and 17 both hold 74.
   */
  public static final int[]    offsets = new int[] {
      1,   31,   116,  146,
      1,   31,   116,  146,
      1,   31,   116,  146,
      1,   31,   116,  146,
     74,   74
  };
  /**
   * Eighteen entries in four-value groups that rise by 30 each time (41, 71, 101, 131), followed
   * by 58 and 111 at indices 16 and 17.
   */
  public static final int[]    weights = new int[] {
     41,   41,    41,   41,
     71,   71,    71,   71,
    101,  101,   101,  101,
    131,  131,   131,  131,
     58,   111
  };

  /**
   * The trailing row numbers are one-based, so the row marked 10 is index 9. The rows marked 10,
   * 13, 15, 16, 17 and 18 hold three strings and the others hold four. Reading element [3] of a
   * short row throws ArrayIndexOutOfBoundsException, so check the row length first.
   */
  public static final String[][] descriptions = new String[][] {
    {   "\u5218  \u5907",    // 1 liu bei
        "\u8700\u56fd\u541b\u4e3b    ",
        "\u539f\u4e3a\u7ec7\u5e2d\u8d29\u5c66\u4e4b\u5f92    ",
        "\u540e\u5e78\u5f97\u897f\u8700        "
    },{ "\u5173  \u7fbd",
        "\u4e94\u864e\u4e0a\u5c06\u4e4b\u9996 ",
        "\u4eba\u79f0\u201c\u7f8e\u9aef\u516c\u201d     ",
        "                 "
    },{ "\u5f20  \u98de",
        "\u4e00\u9c81\u83bd\u4eba    ",
        "\u6709\u4e07\u592b\u4e0d\u6321\u4e4b\u52c7     ",
        "\u66fe\u559d\u9000\u66f9\u519b\u767e\u4e07\u5175    "
    },{ "\u963f  \u6597",
        "\u5218\u5907\u4e4b\u5b50    ",
        "                 ",
        "                  "
    },{ "\u8bf8\u845b\u4eae",
        "\u4eba\u79f0\u5367\u9f99\u5148\u751f ",
        "\u8349\u8239\u501f\u7bad\u4e09\u5206\u5929\u4e0b\u624d ",
        "\u624d\u667a\u8fc7\u4eba           "
    },{ "\u66f9  \u64cd",   // 6 cao cao
        "\u5b57\u5b5f\u5fb7      ",
        "\u5978\u8bc8\u4e4b\u5f92          ",
        "\u80c1\u5929\u5b50\u4ee5\u4ee4\u8bf8\u4faf     "
    },{ "\u590f\u4faf\u60c7",
        "\u66f9\u64cd\u6b7b\u515a    ",
        "\u6218\u529f\u5353\u8457\u52c7\u51a0\u4e09\u519b  ",
        "                 "
    },{ "\u66f9  \u4ec1",
        "\u66f9\u64cd\u672c\u65cf    ",
        "\u5c0f\u96c6\u56e2\u6210\u5458\u4e4b\u4e00     ",
        "\u65e0\u8c0b\u65e0\u52c7\u5374\u5c45\u8981\u4f4d   "
    },{ "\u8521\u6587\u59ec",
        "\u66f9\u64cd\u7684\u59bb\u5b50   ",
        "\u539f\u88ab\u5308\u5974\u63a0\u53bb\u4e3a\u59bb   ",
        "\u540e\u88ab\u66f9\u64cd\u6551\u51fa     "
    },{ "\u53f8\u9a6c\u61ff",  // 10 sima yi
        "",
        ""
    },{ "\u5b59  \u6743",
        "\u5434\u56fd\u5c11\u4e3b    ",
        "\u501f\u7236\u5144\u4e4b\u529b\u4e00\u7edf\u6c5f\u4e1c",
        "                 "
    },{ "\u5468  \u745c",
        "\u5c11\u5e74\u5f97\u5fd7    ",
        "\u806a\u6167\u8fc7\u4eba\u5374\u5fc3\u80f8\u72ed\u7a84",
        "\u6c14\u6b7b\u800c\u7ec8        "
    },{ "\u5927 \u4e54",  // 13 da qiao
        "  ",
        ""
    },{ "\u5c0f  \u4e54",
        "\u6c5f\u4e1c\u7f8e\u5973\u4e4b\u4e00",
        "\u66f9\u64cd\u66fe\u6b32\u6536\u4e4b\u4e8e     ",
        "\u94dc\u96c0\u53f0            "
    },{ "\u9ec4 \u76d6",  // 15 huang gai
        "  ",
        ""
    },{ "\u6d41 \u5bc7",  // 16 liu kou
        "  ",
        ""
    },{ "\u53db \u5c06",  // 17 pan jiang
        "  ",
        ""
    },{ "\u8c82 \u8749",  // 18 diao chan
        "  ",
        ""
    }
  };

  /**
   * Every row holds exactly three strings, so elements [0] to [2] can be read for any of the
   * eighteen rows. In many rows the middle string is two spaces, not empty.
   */
  public static final String[][] names = new String[][] {
    {   "\u5218",			// 1 liu bei
        "  ",
        "\u5907"
    },{ "\u5173",
        "  ",
        "\u7fbd"
    },{ "\u5f20",
        "  ",
        "\u98de"
    },{ "\u963f",
        "  ",
        "\u6597"
    },{ "\u8bf8",
        "\u845b",
        "\u4eae"
    },{ "\u66f9",   // 6 cao cao
        "  ",
        "\u64cd"
    },{ "\u590f",
        "\u4faf",
        "\u60c7"
    },{ "\u66f9",
        "  ",
        "\u4ec1"
    },{ "\u8521",
        "\u6587",
        "\u59ec"
    },{ "\u53f8",  // 10 sima yi
        "\u9a6c",
        "\u61ff"
    },{ "\u5b59",
        "  ",
        "\u6743"
    },{ "\u5468",
        "  ",
        "\u745c"
    },{ "\u5927",  // 13 da qiao
        "  ",
        "\u4e54"
    },{ "\u5c0f",
        "  ",
        "\u4e54"
    },{ "\u9ec4",  // 15 huang gai
        "  ",
        "\u76d6"
    },{ "\u6d41",  // 16 liu kou
        "  ",
        "\u5bc7"
    },{ "\u53db",  // 17 pan jiang
        "  ",
        "\u5c06"
    },{ "\u8c82",  // 18 diao chan
        "  ",
        "\u8749"
    }
  };

  public static final int maxCount =46;
  public static final int minCount =68;

  /**
   * Each range holds two ints, but the first is not always the smaller. For example, rangeG holds
   * 185 then 3. So code that reads these as bounds cannot assume they are in order.
   */
  public static final int[]    rangeA = new int[] { 0x0002, 0x008C };
  public static final int[]    rangeT = new int[] { 0x0092, 0x0092 };
  public static final int[]    rangeS = new int[] { 0x0063, 0x0063 };
  public static final int[]    rangeI = new int[] { 0x0001, 0x00A3 };
  public static final int[]    rangeG = new int[] { 0x00B9, 0x0003 };
  public static final int[]    rangeJ = new int[] { 0x0012, 0x0096 };
  public static final int[]    rangeH = new int[] { 0x007B, 0x003D };
  public static final int[]    rangeCase = new int[] { 0x006D, 0x0001 };
  public static final int[]    rangeByte = new int[] { 0x00A4, 0x001A };
  public static final int[]    rangeLong = new int[] { 0x0078, 0x0009 };
  public static final int[]    rangeGoto = new int[] { 0x00B2, 0x0045 };
  public static final int[]    rangeN = new int[] { 0x001C, 0x001C };
  public static final int[]    rangeM = new int[] { 0x0091, 0x001C };
  public static final int[]    rangeDo = new int[] { 0x0028, 0x0028 };
  public static final int[]    rangeIf = new int[] { 0x0027, 0x0058 };

  /**
   * Independent scalar constants. suitCount4 is a plain int and is not derived from the suitCount
   * array.
   */
  public static final int    slotCount  = 12;
  public static final int    handSize   = 20;
  public static final int    suitCount4 = 4;
  public static final int    intValue = 6;
  public static final int    voidValue = 10;
  public static final int    nullValue = 33;
  public static final int    rangeB = 155;
  public static final int    limitK = 100;
  public static final int    limitD = 20;

  /**
   * forValue has the same value as voidValue (10), and limitY has the same value as intValue (6).
   * They are separate fields, so editing one leaves the other unchanged.
   */
  public static final int    limitV = 40;
  public static final int    limitC = 8;
  public static final int    limitE = 24;
  public static final int    forValue = 10;
  public static final int    elseValue = 5;
  public static final int    limitY = 6;
}
