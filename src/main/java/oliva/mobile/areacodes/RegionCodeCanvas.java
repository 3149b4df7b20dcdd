/*
 * Draws a two-screen region-code lookup on a MIDP canvas. The codes screen draws the current code
 * as large digit sprites over a background, then its region name and, for some codes, the list of
 * codes sharing that region; the map screen draws a marker over a map image at the code's stored
 * position, with the name beneath. keyPressed only records the key in lastKey and requests a
 * repaint; paint then applies it through stepCode (keys -1 and -2 step through named codes) and
 * applyTypedDigit (number keys build a code), and clears lastKey. The code field is shared by both
 * screens, while map-screen digits collect in typedCode until they form a valid code.
 */
package oliva.mobile.areacodes;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RegionCodeCanvas extends Canvas
{
    /**
     * Selects which screen paint draws; changed through setMode and by the star key in keyPressed.
     */
    private int mode = AreaCodes.MODE_CODES;

    /**
     * Background behind empty, one- and two-digit codes; loaded with bgThreeDigit and digitsImage
     * on the first codes-screen paint.
     */
    private Image bgTwoDigit = null;

    /**
     * Background behind three-digit codes.
     */
    private Image bgThreeDigit = null;

    /**
     * Sprite sheet of digits 0 to 9 in two rows, cut out by drawDigitSprite; while it is null, the
     * codes-screen images still need loading.
     */
    private Image digitsImage = null;

    /**
     * Map background for the map screen, loaded together with markerImage.
     */
    private Image mapImage = null;

    /**
     * Marker drawn at the selected code's map position; null means the map-screen images are not
     * loaded yet.
     */
    private Image markerImage = null;

    /**
     * Decimal string of the last key code passed to keyPressed, or empty once paint has consumed
     * it; stepCode and applyTypedDigit both read it.
     */
    private String lastKey = "";

    /**
     * Selected code as the string shown to the user, shared by both screens; it holds up to three
     * digits, and two-digit codes below 10 keep a leading zero, e.g. "07".
     */
    public String code = "01";

    /**
     * Digits typed on the map screen that have not yet formed a valid code; emptied by setMode on
     * entering the map and by paint once copied into code.
     */
    private String typedCode = "";

    /**
     * Region name for each code, indexed by the code's numeric value; the string "<отсутствует>"
     * marks an unused code, and stepCode and applyTypedDigit compare against it to skip or reject
     * that code. Every index from 1 to 99 has a name, while 0, 100 and 101 are unused, so 102 is
     * the first named three-digit code.
     */
    public static String[] regionNames =
    { "<отсутствует>", "Республика Адыгея",
            "Республика Башкортостан", "Республика Бурятия",
            "Республика Алтай", "Республика Дагестан",
            "Республика Ингушетия", "Кабардино-Балкарская Республика",
            "Республика Калмыкия", "Республика Карачаево-Черкессия",
            "Республика Карелия", "Республика Коми",
            "Республика Марий Эл", "Республика Мордовия",
            "Республика Саха (Якутия)",
            "Республика Северная Осетия — Алания",
            "Республика Татарстан", "Республика Тыва",
            "Удмуртская Республика", "Республика Хакасия",
            "утилизировано (бывшая Чечня)", "Чувашская Республика",
            "Алтайский край", "Краснодарский край", "Красноярский край",
            "Приморский край", "Ставропольский край", "Хабаровский край",
            "Амурская область", "Архангельская область",
            "Астраханская область", "Белгородская область",
            "Брянская область", "Владимирская область",
            "Волгоградская область", "Вологодская область",
            "Воронежская область", "Ивановская область",
            "Иркутская область", "Калининградская область",
            "Калужская область", "Камчатский край", "Кемеровская область",
            "Кировская область", "Костромская область",
            "Курганская область", "Курская область",
            "Ленинградская область", "Липецкая область",
            "Магаданская область", "Московская область",
            "Мурманская область", "Нижегородская область",
            "Новгородская область", "Новосибирская область",
            "Омская область", "Оренбургская область", "Орловская область",
            "Пензенская область", "Пермский край", "Псковская область",
            "Ростовская область", "Рязанская область", "Самарская область",
            "Саратовская область", "Сахалинская область",
            "Свердловская область", "Смоленская область",
            "Тамбовская область", "Тверская область", "Томская область",
            "Тульская область", "Тюменская область", "Ульяновская область",
            "Челябинская область", "Забайкальский край",
            "Ярославская область", "город Москва",
            "город Санкт-Петербург", "Еврейская автономная область",
            "Забайкальский край", "Пермский край", "Камчатский край",
            "Ненецкий автономный округ", "Красноярский край",
            "Иркутская область", "Ханты-Мансийский автономный округ Югра",
            "Чукотский автономный округ", "Красноярский край",
            "Ямало-Ненецкий автономный округ", "Московская область",
            "Калининградская область", "Резерв МВД России",
            "Краснодарский край", "За пределами РФ",
            "Чеченская Республика", "Свердловская область",
            "город Москва", "город Санкт-Петербург", "город Москва",
            "<отсутствует>", "<отсутствует>", "Республика Башкортостан",
            "<отсутствует>", "<отсутствует>", "<отсутствует>", "<отсутствует>",
            "<отсутствует>", "<отсутствует>", "<отсутствует>", "<отсутствует>",
            "<отсутствует>", "<отсутствует>",
            "Республика Мордовия", "<отсутствует>", "<отсутствует>",
            "Республика Татарстан", "<отсутствует>", "<отсутствует>",
            "<отсутствует>", "<отсутствует>", "Чувашская Республика",
            "<отсутствует>", "Краснодарский край", "Красноярский край",
            "Приморский край", "<отсутствует>", "<отсутствует>",
            "<отсутствует>", "<отсутствует>", "<отсутствует>", "<отсутствует>",
            "<отсутствует>", "<отсутствует>", "<отсутствует>", "<отсутствует>",
            "Воронежская область", "<отсутствует>", "<отсутствует>",
            "<отсутствует>", "<отсутствует>", "<отсутствует>",
            "Кемеровская область",
            "<отсутствует>", "<отсутствует>", "<отсутствует>", "<отсутствует>",
            "<отсутствует>", "<отсутствует>", "<отсутствует>", "Московская область",
            "<отсутствует>", "Нижегородская область", "<отсутствует>",
            "Новосибирская область", "<отсутствует>", "<отсутствует>",
            "<отсутствует>", "<отсутствует>", "Пермский край", "<отсутствует>",
            "Ростовская область", "<отсутствует>", "Самарская область",
            "Саратовская область", "<отсутствует>", "<отсутствует>",
            "<отсутствует>", "<отсутствует>", "<отсутствует>", "<отсутствует>",
            "<отсутствует>", "<отсутствует>", "Ульяновская область",
            "Челябинская область", "<отсутствует>", "<отсутствует>",
            "город Москва", "город Санкт-Петербург", "<отсутствует>",
            "<отсутствует>", "<отсутствует>", "<отсутствует>", "<отсутствует>",
            "<отсутствует>", "<отсутствует>", "<отсутствует>", "<отсутствует>",
            "<отсутствует>", "<отсутствует>", "Московская область",
            "<отсутствует>", "<отсутствует>", "<отсутствует>", "<отсутствует>",
            "<отсутствует>", "<отсутствует>", "город Москва",
            "город Санкт-Петербург", "город Москва" };

    /**
     * Pixel position on the map image of each code's marker, read with the same index as
     * regionNames, so both arrays must keep the same order. Pairs of -50, -50 (index 0, 92, 94 and
     * the unused codes) put the marker's corner at -54, -54, above and left of the canvas origin.
     */
    private int[][] mapPositions =
    { { -50, -50 }, { 9, 109 }, { 54, 100 }, { 150, 122 }, { 109, 127 }, { 19, 125 }, { 14, 121 }, { 12, 118 },
            { 21, 112 }, { 11, 115 }, { 40, 61 }, { 59, 79 }, { 46, 90 }, { 36, 92 }, { 176, 73 }, { 14, 120 }, { 47, 93 }, { 123, 128 },
            { 53, 94 }, { 117, 121 }, { 17, 122 }, { 42, 91 }, { 105, 122 }, { 8, 106 }, { 120, 114 }, { 211, 124 }, { 14, 113 },
            { 208, 106 }, { 191, 109 }, { 52, 62 }, { 26, 116 }, { 18, 92 }, { 19, 82 }, { 34, 83 }, { 26, 106 }, { 41, 75 }, { 23, 93 },
            { 37, 82 }, { 143, 121 }, { 6, 59 }, { 25, 81 }, { 228, 64 }, { 108, 116 }, { 51, 85 }, { 40, 79 }, { 71, 107 }, { 18, 88 },
            { 29, 61 }, { 25, 90 }, { 205, 60 }, { 29, 80 }, { 55, 46 }, { 38, 87 }, { 28, 67 }, { 103, 116 }, { 86, 113 }, { 49, 109 },
            { 21, 85 }, { 35, 95 }, { 61, 93 }, { 23, 64 }, { 15, 104 }, { 31, 86 }, { 43, 101 }, { 33, 101 }, { 222, 101 }, { 66, 100 },
            { 21, 76 }, { 28, 93 }, { 30, 75 }, { 106, 110 }, { 26, 84 }, { 76, 103 }, { 41, 96 }, { 63, 105 }, { 160, 120 }, { 37, 78 },
            { 29, 80 }, { 29, 61 }, { 202, 110 }, { 164, 120 }, { 61, 93 }, { 215, 50 }, { 73, 63 }, { 120, 114 }, { 144, 119 }, { 86, 90 },
            { 209, 20 }, { 131, 84 }, { 87, 74 }, { 29, 80 }, { 6, 59 }, { -50, -50 }, { 8, 106 }, { -50, -50 }, { 17, 122 }, { 66, 100 },
            { 29, 80 }, { 29, 61 }, { 29, 80 }, { -50, -50 }, { -50, -50 }, { 54, 100 }, { -50, -50 }, { -50, -50 }, { -50, -50 },
            { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { 36, 92 }, { -50, -50 },
            { -50, -50 }, { 47, 93 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { 42, 91 }, { -50, -50 }, { 8, 106 },
            { 120, 114 }, { 211, 124 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 },
            { -50, -50 }, { -50, -50 }, { -50, -50 }, { 23, 93 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 },
            { 108, 116 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { 29, 80 },
            { -50, -50 }, { 38, 87 }, { -50, -50 }, { 103, 116 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 },
            { -50, -50 }, { 15, 104 }, { -50, -50 }, { 43, 101 }, { 33, 101 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 },
            { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { 41, 96 }, { 63, 105 }, { -50, -50 }, { -50, -50 }, { 29, 80 },
            { 29, 61 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 },
            { -50, -50 }, { -50, -50 }, { -50, -50 }, { 29, 80 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 }, { -50, -50 },
            { -50, -50 }, { 29, 80 }, { 29, 61 }, { 29, 80 } };

    /**
     * Draws the screen for the current mode after applying any key recorded in lastKey; each
     * branch below tests mode on its own.
     */
    public final void paint(Graphics g)
    {
        if (mode == AreaCodes.MODE_CODES)
        {
            // Loaded once, on the first paint; on failure the exception text is drawn and the
            // method returns, and digitsImage stays null, so the next paint tries again.
            if (digitsImage == null)
            {
                try
                {
                    bgTwoDigit = Image.createImage("/blank2.png");
                    bgThreeDigit = Image.createImage("/blank3.png");
                    digitsImage = Image.createImage("/numbers.png");
                }
                catch (IOException e)
                {
                    // Drawn at the first text row used for region names; anchor 20 is TOP | LEFT.
                    g.drawString(e.toString(), 0, 105, 20);
                    return;
                }
            }
            // The canvas is blanked in white before each draw, then black is set for digits and
            // text.
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);

            // Stepping runs first, then a typed digit; only one can act on a given key, since
            // stepCode reacts only to key codes -1 and -2 and applyTypedDigit only to the number
            // keys.
            code = stepCode(code);
            code = applyTypedDigit(code);

            // drawDigitSprite narrows the clip to each digit, so the clip is saved here and
            // restored after the digits; without that, the name text below y = 105 would be
            // clipped away.
            int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g
                    .getClipWidth(), clipHeight = g.getClipHeight();

            // Stays 0 for an empty code, which then gets the two-digit background and no digits.
            int codeInt = 0;
            if (!code.equals(""))
                codeInt = Integer.parseInt(code);

            Image bgImage = null;
            if (code.length() <= 2)
                bgImage = bgTwoDigit;
            else if (code.length() == 3)
                bgImage = bgThreeDigit;

            g.drawImage(bgImage, 0, 0, 0);

            // Digits are split arithmetically from codeInt: for "123", 123 / 100 = 1, (123 / 10) %
            // 10 = 2 and 123 % 10 = 3; the leading zero of "07" is drawn because 7 / 10 = 0.
            if (code.length() == 1)
            {
                drawDigitSprite(16, 12, codeInt, g);
            }
            else if (code.length() == 2)
            {
                drawDigitSprite(16, 12, codeInt / 10, g);
                drawDigitSprite(51, 12, codeInt % 10, g);
            }
            else if (code.length() == 3)
            {
                drawDigitSprite(9, 12, codeInt / 100, g);
                drawDigitSprite(41, 12, (codeInt / 10) % 10, g);
                drawDigitSprite(76, 12, codeInt % 10, g);
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);

            // Only codes of two or more digits inside the table get a name, so a single typed
            // digit shows just its sprite.
            if (isValidCode(code))
            {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                        Font.SIZE_MEDIUM));

                // Name rows start at row 0 (y = 105); breakCount comes back as the next free row.
                int breakCount = drawWrappedText(regionNames[codeInt], 0, g);

                // Codes that share a region list all of that region's codes, one row below the
                // name with an empty row between, e.g. a one-row name gives breakCount 1 and y =
                // 105 + 20 * 2 = 145. Codes not listed here draw no such line.
                switch (codeInt)
                {
                    case 2 :
                    case 102 :
                        g.drawString("02, 102", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 13 :
                    case 113 :
                        g.drawString("13, 113", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 16 :
                    case 116 :
                        g.drawString("16, 116", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 21 :
                    case 121 :
                        g.drawString("21, 121", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 23 :
                    case 93 :
                    case 123 :
                        g.drawString("23, 93, 123", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 24 :
                    case 84 :
                    case 88 :
                    case 124 :
                        g.drawString("24, 84, 88, 124", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 25 :
                    case 125 :
                        g.drawString("25, 125", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 36 :
                    case 136 :
                        g.drawString("36, 136", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 38 :
                    case 85 :
                        g.drawString("38, 85", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 39 :
                    case 91 :
                        g.drawString("39, 91", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 41 :
                    case 82 :
                        g.drawString("41, 82", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 42 :
                    case 142 :
                        g.drawString("42, 142", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 50 :
                    case 90 :
                    case 150 :
                    case 190 :
                        g.drawString("50, 90, 150, 190", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 52 :
                    case 152 :
                        g.drawString("52, 152", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 54 :
                    case 154 :
                        g.drawString("54, 154", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 59 :
                    case 81 :
                    case 159 :
                        g.drawString("59, 81, 159", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 61 :
                    case 161 :
                        g.drawString("61, 161", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 63 :
                    case 163 :
                        g.drawString("63, 163", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 64 :
                    case 164 :
                        g.drawString("64, 164", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 66 :
                    case 96 :
                        g.drawString("66, 96", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 73 :
                    case 173 :
                        g.drawString("73, 173", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 74 :
                    case 174 :
                        g.drawString("74, 174", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 75 :
                    case 80 :
                        g.drawString("75, 80", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 77 :
                    case 97 :
                    case 99 :
                    case 177 :
                    case 197 :
                    case 199 :
                        g.drawString("77, 97, 99, 177, 197, 199", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                    case 78 :
                    case 98 :
                    case 178 :
                    case 198 :
                        g.drawString("78, 98, 178, 198", 0, 105 + 20
                                * (breakCount + 1), 20);
                        break;
                }
            }
            // Consumes the key, so a repaint triggered by anything else does not step or append
            // again.
            lastKey = "";
        }

        // The list mode only blanks the canvas here.
        if (mode == AreaCodes.MODE_LIST)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);
        }

        if (mode == AreaCodes.MODE_MAP)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);

            // On the map, soft keys step code directly while digits go to typedCode, so a
            // half-typed code does not move the marker.
            code = stepCode(code);
            typedCode = applyTypedDigit(typedCode);

            // Loaded on the first map paint; on failure the error is shown at row 3 (y = 165) and
            // loading is retried on the next paint.
            if (markerImage == null)
            {
                try
                {
                    mapImage = Image.createImage("/russia.png");
                    markerImage = Image.createImage("/2.png");
                }
                catch (IOException e)
                {
                    g.drawString(e.toString(), 0, 165, 20);
                    return;
                }
            }

            // A typed code is taken over as soon as it has two or more digits inside the table,
            // e.g. typing 4 then 7 sets code to "47" and empties typedCode. Because a 1 followed
            // by any digit is already valid, three-digit codes are selected on this screen by
            // stepping.
            if (isValidCode(typedCode))
            {
                code = typedCode;
                typedCode = "";
            }

            g.drawImage(mapImage, 0, 0, 0);

            // A one-digit code, left from typing on the codes screen, gets no marker or name.
            if (code.length() >= 2)
            {
                int codeInt = Integer.parseInt(code);
                // The marker image's top-left corner goes 4 pixels up and left of the stored
                // point.
                g.drawImage(markerImage, mapPositions[codeInt][0] - 4,
                        mapPositions[codeInt][1] - 4, 0);

                // Name text starts at row 3 (y = 165), prefixed with the code, e.g.
                // "47-Ленинградская область".
                drawWrappedText(code + "-" + regionNames[codeInt], 3, g);
            }
            lastKey = "";
        }
    }

    /**
     * Accepts a code of at least two digits whose value indexes regionNames; the length test keeps
     * the empty string away from parseInt.
     */
    private static boolean isValidCode(String code)
    {
        return code.length() > 1 && Integer.parseInt(code) < regionNames.length;
    }

    /**
     * Applies the -1 and -2 keys to code and returns the new string; any other key returns it
     * unchanged. An empty code becomes "01", and a one-digit code gets a 1 appended ("5" becomes
     * "51") without stepping. From two digits on, -1 moves to the previous named code and -2 to
     * the next, wrapping at both ends of the table.
     */
    private String stepCode(String code)
    {
        if (lastKey.equals("-1") || lastKey.equals("-2"))
        {
            if (code.length() == 0)
                return "01";
            else if (code.length() == 1)
                return code + "1";

            if (code.length() >= 2)
            {
                if (lastKey.equals("-1"))
                {
                    int intCode = Integer.parseInt(code);
                    // Codes 2 to 99 step down by one, since 1 to 98 all have names; 1 and
                    // three-digit codes search downward instead, skipping unused entries, e.g. 102
                    // searches from 101, passes the unused 101 and 100, and lands on 99.
                    if (intCode <= 1 || intCode >= 100)
                    {
                        // From 1 the search wraps round to start at the last index.
                        int limit = intCode - 1;
                        if (intCode == 1)
                            limit = regionNames.length - 1;

                        // Stops at index 1, so index 0 is never chosen; if no named index is
                        // found, intCode keeps its old value.
                        for (int index = limit; index > 0; index--)
                        {
                            if (!regionNames[index]
                                    .equals("<отсутствует>"))
                            {
                                intCode = index;
                                break;
                            }
                        }
                    }
                    else
                        intCode = intCode - 1;
                    // Pads to two digits, so 7 becomes "07"; three-digit results need no padding.
                    code = (intCode < 10 ? "0" : "") + intCode;
                }
                if (lastKey.equals("-2"))
                {
                    int intCode = Integer.parseInt(code);
                    // Codes below 99 step up by one, since 2 to 99 all have names; from 99 on the
                    // search skips unused entries, e.g. 99 searches from 100 and lands on 102.
                    if (intCode >= 99)
                    {
                        int limit = intCode + 1;
                        // At the last index the search restarts from 1.
                        if (intCode == regionNames.length - 1)
                            limit = 1;
                        intCode = -1;
                        for (int index = limit; index < regionNames.length; index++)
                        {
                            if (!regionNames[index]
                                    .equals("<отсутствует>"))
                            {
                                intCode = index;
                                break;
                            }
                        }
                        // -1 means the search reached the end of the table without a named code,
                        // which falls back to 1.
                        if (intCode == -1)
                            intCode = 1;
                    }
                    else
                        intCode = intCode + 1;
                    code = (intCode < 10 ? "0" : "") + intCode;
                }
            }
        }
        return code;
    }

    /**
     * Applies a number key to the given code string and returns the result; paint passes code on
     * the codes screen and typedCode on the map. Other keys, and an empty lastKey, return the
     * input unchanged.
     */
    private String applyTypedDigit(String code)
    {
        if (!lastKey.equals(""))
        {
            // KEY_NUM0 to KEY_NUM9 are the character codes of '0' to '9', so subtracting KEY_NUM0
            // gives the digit value.
            if (Integer.parseInt(lastKey) >= KEY_NUM0
                    && Integer.parseInt(lastKey) <= KEY_NUM9)
            {
                int digit = Integer.parseInt(lastKey) - KEY_NUM0;

                // Empty and one-digit codes get the digit appended, as does a two-digit code
                // starting with 1, so 1, 2, 3 builds "123"; any other code of two or more digits
                // starts over, e.g. "45" then 7 gives "7".
                if (code.length() > 1
                        && (code.charAt(0) != '1' || code.length() != 2))
                    code = digit + "";
                else
                    code = code + digit;

                // A result beyond the table, or a three-digit code without a name, is replaced by
                // the digit alone: "10" then 0 gives "100", which is unused, so the result is "0".
                if (Integer.parseInt(code) >= regionNames.length
                        || (code.length() == 3 && regionNames[Integer
                                .parseInt(code)].equals("<отсутствует>")))
                    code = digit + "";

                // Two zeros collapse to "0", so typing 0 twice never yields a two-digit code of
                // value 0.
                if (code.equals("00"))
                    code = "0";
            }
        }
        return code;
    }

    /**
     * Draws text from row breakCount on, each row 20 pixels lower starting at y = 105, wrapping at
     * 21 characters, and returns the row after the last one drawn. A line breaks after its last
     * space, else its last hyphen, inside the 21-character window, or is cut at 21 characters if
     * it has neither. E.g. "Ханты-Мансийский автономный округ Югра" (38 chars) breaks after the
     * space at index 16, drawing 17 chars; the remaining 21 chars fit one row, so two rows are
     * drawn.
     */
    private static int drawWrappedText(String text, int breakCount,
            Graphics g)
    {
        if (text.length() > 21)
        {
            // indent is where the current line starts and skip where its window ends, exclusive.
            int indent = 0, skip = 21;
            do
            {
                String checkStr = text.substring(indent, skip);
                int spaceIndex = checkStr.lastIndexOf(' ');
                if (spaceIndex == -1)
                    spaceIndex = checkStr.lastIndexOf('-');
                if (spaceIndex != -1)
                {
                    // Cuts the line just after the break character, keeping that character at the
                    // end of this line.
                    skip = indent + spaceIndex + 1;
                    checkStr = text.substring(indent, skip);
                }
                g.drawString(text.substring(indent, skip), 0,
                        105 + breakCount * 20, 20);
                breakCount++;
                // The next line begins where this one ended; at this point skip equals that start
                // in both branches, so adding 21 sets the next window.
                indent = indent + checkStr.length();
                skip += 21;
            } while (skip < text.length());
            // Once the next window would reach the end of the text, the remainder, at most 21
            // chars, is drawn as the last row.
            g.drawString(text.substring(indent, text.length()), 0,
                    105 + breakCount * 20, 20);
            breakCount++;
        }
        else
        {
            g.drawString(text, 0, 105 + breakCount * 20, 20);
            breakCount++;
        }

        return breakCount;
    }

    /**
     * Draws one digit from digitsImage at x, y by clipping to the digit's cell and shifting the
     * sheet so that cell lands there; the clip is left narrowed and paint restores it.
     */
    private void drawDigitSprite(int x, int y, int digit, Graphics g)
    {
        // row 0: width of each digit, row 1: its x offset in the sprite strip
        int digitWidths[][] =
        { { 31, 27, 31, 30, 31, 30, 29, 27, 29, 32 },
                { 0, 31, 57, 88, 119, 0, 30, 60, 87, 117 } };

        // Digits 5 to 9 sit in the sheet's second row, 49 pixels down, so the sheet is drawn 49
        // pixels higher for them and their x offsets restart at 0. E.g. digit 7: width 27, offset
        // 60, sheet drawn at (x - 60, y - 49).
        int yskip = digit > 4 ? 49 : 0, digitY = y - yskip, digitHeight = 51;

        // For the second-row digits the clip starts 2 pixels lower.
        int shift = digit > 4 ? 2 : 0;

        g.setClip(x, y + shift, digitWidths[0][digit], digitHeight);
        g.drawImage(digitsImage, x - digitWidths[1][digit], digitY, 0);
    }

    /**
     * Records every key for paint and requests a repaint; only the star key acts here, toggling
     * between the codes and map screens and leaving any other mode as it is. The star key's code
     * is recorded too, but neither stepCode nor applyTypedDigit reacts to it.
     */
    protected final void keyPressed(int key)
    {
        if (key == KEY_STAR)
        {
            if (mode == AreaCodes.MODE_MAP)
                setMode(AreaCodes.MODE_CODES);
            else if (mode == AreaCodes.MODE_CODES)
                setMode(AreaCodes.MODE_MAP);
        }
        // Stored as the key code's decimal string, e.g. KEY_NUM5 gives "53".
        lastKey = key + "";
        repaint();
    }

    /**
     * Switches the screen that paint draws; code is kept, so the selected code carries across
     * screens.
     */
    public final void setMode(int m)
    {
        mode = m;
        // Clears digits half-typed during an earlier map visit.
        if (mode == AreaCodes.MODE_MAP)
            typedCode = "";
    }
}
