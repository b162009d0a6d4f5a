/*
 * Holds shared int data as public static final fields: plain int positions and int arrays of id
 * values, with no logic of its own. If a position is used as an offset into one of these arrays,
 * it must stay below that array's length. The same value can sit at different offsets in different
 * arrays, so a position only makes sense next to the array it is applied to. The int fields are
 * compile-time constants that javac copies into classes that read them. The arrays are built once
 * when the class initializes and are the same objects for every reader.
 */
package app.ui.resources;

/**
 * Styleable attribute indices and the attribute id arrays they index into.
 */
public final class StyleableIds {
    /**
     * Because this and every other int field here is a constant variable, javac inlines its value
     * into the bytecode of classes that read it, so an edited value reaches those classes only
     * after they are recompiled. Fields with equal values, such as styleIndexA and styleIndexH
     * (both 1), are separate constants.
     */
    public static final int styleIndexA = 1;
    public static final int styleIndexA0 = 0;
    public static final int styleIndexA1 = 0;
    public static final int styleIndexA2 = 19;
    public static final int styleIndexB = 2;
    public static final int styleIndexB0 = 1;
    public static final int styleIndexB1 = 1;
    public static final int styleIndexB2 = 20;
    public static final int styleIndexC = 3;
    public static final int styleIndexC0 = 2;
    public static final int styleIndexC1 = 2;
    public static final int styleIndexC2 = 21;
    public static final int styleIndexD = 4;
    public static final int styleIndexD0 = 3;
    public static final int styleIndexD1 = 3;
    public static final int styleIndexD2 = 22;
    public static final int styleIndexE = 5;
    public static final int styleIndexE0 = 0;
    public static final int styleIndexE1 = 4;
    public static final int styleIndexE2 = 23;
    public static final int styleIndexF = 6;
    public static final int styleIndexF0 = 1;
    public static final int styleIndexF1 = 5;
    public static final int styleIndexF2 = 24;
    public static final int styleIndexG = 7;
    public static final int styleIndexG0 = 2;
    public static final int styleIndexG1 = 6;
    public static final int styleIndexG2 = 25;
    public static final int styleIndexH = 1;
    public static final int styleIndexH0 = 3;
    public static final int styleIndexH1 = 7;
    public static final int styleIndexH2 = 26;
    public static final int styleIndexI = 2;
    public static final int styleIndexI0 = 4;
    public static final int styleIndexI1 = 8;
    public static final int styleIndexI2 = 27;
    public static final int styleIndexJ = 3;
    public static final int styleIndexJ0 = 5;
    public static final int styleIndexJ1 = 9;
    public static final int styleIndexJ2 = 28;
    public static final int styleIndexK = 0;
    public static final int styleIndexK0 = 6;
    public static final int styleIndexK1 = 10;
    /**
     * 29 is a valid offset only into an array of at least 30 elements, and among the arrays below
     * only attrIdsO3 (127 elements) and attrIdsUpperO2 (30 elements) are that long.
     */
    public static final int styleIndexK2 = 29;
    public static final int styleIndexL = 1;
    public static final int styleIndexL0 = 7;
    public static final int styleIndexL1 = 11;
    /**
     * The 2-suffixed values drop from 29 back to 0 here, so the suffix groups do not follow one
     * running count, and each value has to be checked against the array it is used with.
     */
    public static final int styleIndexL2 = 0;
    public static final int styleIndexM = 2;
    public static final int styleIndexM0 = 8;
    public static final int styleIndexM1 = 12;
    public static final int styleIndexM2 = 4;
    public static final int styleIndexN = 3;
    public static final int styleIndexN0 = 0;
    public static final int styleIndexN1 = 13;
    public static final int styleIndexN2 = 0;
    public static final int styleIndexO = 0;
    public static final int styleIndexO0 = 1;
    public static final int styleIndexO1 = 14;
    public static final int styleIndexO2 = 1;
    public static final int styleIndexP = 1;
    public static final int styleIndexP0 = 0;
    public static final int styleIndexP1 = 15;
    public static final int styleIndexP2 = 2;
    public static final int styleIndexQ = 2;
    public static final int styleIndexQ0 = 1;
    public static final int styleIndexQ1 = 16;
    public static final int styleIndexQ2 = 0;
    public static final int styleIndexR = 3;
    public static final int styleIndexR0 = 2;
    /**
     * The 1-suffixed values climb by one from 0 at styleIndexA1 to 16 at styleIndexQ1, then
     * restart at 0 here.
     */
    public static final int styleIndexR1 = 0;
    public static final int styleIndexR2 = 1;
    public static final int styleIndexS = 4;
    public static final int styleIndexS0 = 3;
    public static final int styleIndexS1 = 1;
    public static final int styleIndexS2 = 2;
    /**
     * From T through Z the groups have no 2-suffixed field, so only the bare, 0 and 1 forms exist
     * for those letters.
     */
    public static final int styleIndexT = 5;
    public static final int styleIndexT0 = 4;
    public static final int styleIndexT1 = 2;
    public static final int styleIndexU = 6;
    public static final int styleIndexU0 = 5;
    public static final int styleIndexU1 = 3;
    public static final int styleIndexV = 1;
    public static final int styleIndexV0 = 0;
    public static final int styleIndexV1 = 4;
    public static final int styleIndexW = 2;
    public static final int styleIndexW0 = 1;
    public static final int styleIndexW1 = 0;
    public static final int styleIndexX = 3;
    public static final int styleIndexX0 = 2;
    public static final int styleIndexX1 = 1;
    public static final int styleIndexY = 4;
    public static final int styleIndexY0 = 3;
    public static final int styleIndexY1 = 2;
    public static final int styleIndexZ = 5;
    public static final int styleIndexZ0 = 4;
    public static final int styleIndexZ1 = 3;
    /**
     * The lowercase groups reuse the same naming with a Lower prefix; their bare values rise from
     * 0 to 28 and then restart at 0 with styleIndexLowerS.
     */
    public static final int styleIndexLowerA = 0;
    public static final int styleIndexLowerA0 = 6;
    public static final int styleIndexLowerA1 = 5;
    public static final int styleIndexLowerA2 = 4;
    public static final int styleIndexLowerB = 1;
    public static final int styleIndexLowerB0 = 7;
    public static final int styleIndexLowerB1 = 6;
    public static final int styleIndexLowerB2 = 5;
    public static final int styleIndexLowerC = 2;
    public static final int styleIndexLowerC0 = 8;
    public static final int styleIndexLowerC1 = 7;
    public static final int styleIndexLowerC2 = 10;
    public static final int styleIndexLowerD = 3;
    public static final int styleIndexLowerD0 = 9;
    public static final int styleIndexLowerD1 = 8;
    public static final int styleIndexLowerD2 = 11;
    public static final int styleIndexLowerE = 7;
    public static final int styleIndexLowerE0 = 10;
    public static final int styleIndexLowerE1 = 9;
    public static final int styleIndexLowerE2 = 12;
    public static final int styleIndexLowerF = 9;
    public static final int styleIndexLowerF0 = 11;
    public static final int styleIndexLowerF1 = 10;
    public static final int styleIndexLowerF2 = 13;
    public static final int styleIndexLowerG = 10;
    public static final int styleIndexLowerG0 = 12;
    public static final int styleIndexLowerG1 = 11;
    public static final int styleIndexLowerG2 = 14;
    public static final int styleIndexLowerH = 12;
    public static final int styleIndexLowerH0 = 13;
    public static final int styleIndexLowerH1 = 12;
    public static final int styleIndexLowerH2 = 15;
    public static final int styleIndexLowerI = 13;
    public static final int styleIndexLowerI0 = 14;
    public static final int styleIndexLowerI1 = 13;
    public static final int styleIndexLowerI2 = 0;
    public static final int styleIndexLowerJ = 14;
    public static final int styleIndexLowerJ0 = 17;
    public static final int styleIndexLowerJ1 = 14;
    public static final int styleIndexLowerJ2 = 2;
    public static final int styleIndexLowerK = 15;
    public static final int styleIndexLowerK0 = 18;
    public static final int styleIndexLowerK1 = 15;
    public static final int styleIndexLowerK2 = 3;
    public static final int styleIndexLowerL = 17;
    public static final int styleIndexLowerL0 = 0;
    public static final int styleIndexLowerL1 = 16;
    public static final int styleIndexLowerL2 = 4;
    public static final int styleIndexLowerM = 20;
    public static final int styleIndexLowerM0 = 1;
    public static final int styleIndexLowerM1 = 17;
    public static final int styleIndexLowerM2 = 5;
    public static final int styleIndexLowerN = 22;
    /**
     * 86 exceeds every array length below except that of attrIdsO3, which has 127 elements, so 86
     * is a valid offset only there.
     */
    public static final int styleIndexLowerN0 = 86;
    public static final int styleIndexLowerN1 = 18;
    public static final int styleIndexLowerN2 = 6;
    public static final int styleIndexLowerO = 25;
    /**
     * The 0-suffixed values from here to styleIndexLowerY0 step by one from 116 to 126, and 126 is
     * the last valid offset of the 127-element attrIdsO3.
     */
    public static final int styleIndexLowerO0 = 116;
    public static final int styleIndexLowerO1 = 19;
    public static final int styleIndexLowerO2 = 7;
    public static final int styleIndexLowerP = 26;
    public static final int styleIndexLowerP0 = 117;
    public static final int styleIndexLowerP1 = 20;
    public static final int styleIndexLowerP2 = 8;
    public static final int styleIndexLowerQ = 27;
    public static final int styleIndexLowerQ0 = 118;
    public static final int styleIndexLowerQ1 = 21;
    public static final int styleIndexLowerQ2 = 9;
    public static final int styleIndexLowerR = 28;
    public static final int styleIndexLowerR0 = 119;
    public static final int styleIndexLowerR1 = 22;
    public static final int styleIndexLowerR2 = 10;
    public static final int styleIndexLowerS = 0;
    public static final int styleIndexLowerS0 = 120;
    public static final int styleIndexLowerS1 = 1;
    public static final int styleIndexLowerS2 = 11;
    public static final int styleIndexLowerT = 0;
    public static final int styleIndexLowerT0 = 121;
    public static final int styleIndexLowerT1 = 5;
    public static final int styleIndexLowerT2 = 12;
    public static final int styleIndexLowerU = 0;
    public static final int styleIndexLowerU0 = 122;
    public static final int styleIndexLowerU1 = 7;
    public static final int styleIndexLowerU2 = 13;
    public static final int styleIndexLowerV = 2;
    public static final int styleIndexLowerV0 = 123;
    public static final int styleIndexLowerV1 = 8;
    public static final int styleIndexLowerV2 = 14;
    public static final int styleIndexLowerW = 3;
    public static final int styleIndexLowerW0 = 124;
    public static final int styleIndexLowerW1 = 0;
    public static final int styleIndexLowerW2 = 15;
    public static final int styleIndexLowerX = 4;
    public static final int styleIndexLowerX0 = 125;
    public static final int styleIndexLowerX1 = 2;
    public static final int styleIndexLowerX2 = 16;
    public static final int styleIndexLowerY = 5;
    public static final int styleIndexLowerY0 = 126;
    public static final int styleIndexLowerY1 = 0;
    public static final int styleIndexLowerY2 = 17;
    public static final int styleIndexLowerZ = 0;
    public static final int styleIndexLowerZ0 = 0;
    public static final int styleIndexLowerZ1 = 1;
    public static final int styleIndexLowerZ2 = 18;
    /**
     * Holds 29 values in ascending order, so valid offsets run from 0 to 28. The final modifier
     * fixes only the reference, and every class reading this field sees the same array object, so
     * a write to one of its elements is seen by all of them.
     */
    public static final int[] attrIdsA6 = {
        2130968640, 2130968641, 2130968642, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717,
        2130968718, 2130968731, 2130968744, 2130968745, 2130968769, 2130968807, 2130968808, 2130968809,
        2130968810, 2130968811, 2130968822, 2130968825, 2130968913, 2130968953, 2130968983, 2130968986,
        2130968987, 2130969044, 2130969047, 2130969093, 2130969102,
    };
    /**
     * A one-element array, so 0 is its only valid offset.
     */
    public static final int[] attrIdsB4 = {
        16842931,
    };
    public static final int[] attrIdsC4 = {
        16843071,
    };
    /**
     * Its length is 0, so a loop over it runs no iterations and any indexed read throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrIdsD5 = {};
    /**
     * Six values, offsets 0 to 5. Some values are shared with attrIdsA6 at other positions:
     * 2130969102 is offset 5 here but offset 28 in attrIdsA6.
     */
    public static final int[] attrIdsE4 = {
        2130968640, 2130968641, 2130968689, 2130968807, 2130969047, 2130969102,
    };
    public static final int[] attrIdsF3 = {
        2130968770, 2130968823,
    };
    public static final int[] attrIdsG3 = {
        16842994, 2130968661, 2130968662, 2130968902, 2130968903, 2130968950, 2130969021, 2130969022,
    };
    /**
     * Holds the same six values in the same order as attrIdsUpperK2, but the two are separate
     * array objects, so comparing them with == gives false while Arrays.equals gives true.
     */
    public static final int[] attrIdsH4 = {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533,
    };
    public static final int[] attrIdsI3 = {
        16842960, 16843161,
    };
    /**
     * 16843161 sits at offset 0 here, at offset 1 in attrIdsI3 and at offset 0 in attrIdsUpperL2,
     * so an offset names a value only together with its array.
     */
    public static final int[] attrIdsJ3 = {
        16843161, 16843849, 16843850, 16843851,
    };
    public static final int[] attrIdsK4 = {
        16843033, 2130969038, 2130969091, 2130969092,
    };
    public static final int[] attrIdsL3 = {
        16843074, 2130969088, 2130969089, 2130969090,
    };
    public static final int[] attrIdsM4 = {
        16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667,
    };
    /**
     * 21 values, offsets 0 to 20. As a worked case, 2130968801 is at offset 16 here, at 7 in
     * attrIdsU3 and at 13 in attrIdsUpperN2.
     */
    public static final int[] attrIdsN3 = {
        16842804, 2130968634, 2130968635, 2130968636, 2130968637, 2130968638, 2130968753, 2130968754,
        2130968755, 2130968756, 2130968758, 2130968759, 2130968760, 2130968761, 2130968771, 2130968792,
        2130968801, 2130968828, 2130968897, 2130969057, 2130969074,
    };
    /**
     * The longest array, with 127 values in ascending order and its two values below 17,000,000
     * first. Its offsets run from 0 to 126, so it is the only array long enough for positions such
     * as 86 or 116 to 126.
     */
    public static final int[] attrIdsO3 = {
        16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
        2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
        2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
        2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
        2130968609, 2130968610, 2130968613, 2130968614, 2130968615, 2130968616, 2130968617, 2130968633,
        2130968652, 2130968654, 2130968655, 2130968656, 2130968657, 2130968658, 2130968663, 2130968664,
        2130968678, 2130968679, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698,
        2130968699, 2130968700, 2130968701, 2130968702, 2130968720, 2130968741, 2130968742, 2130968743,
        2130968746, 2130968748, 2130968763, 2130968764, 2130968766, 2130968767, 2130968768, 2130968809,
        2130968817, 2130968898, 2130968899, 2130968900, 2130968901, 2130968904, 2130968905, 2130968906,
        2130968907, 2130968908, 2130968909, 2130968910, 2130968911, 2130968912, 2130968969, 2130968970,
        2130968971, 2130968982, 2130968984, 2130968993, 2130968994, 2130968995, 2130968996, 2130969012,
        2130969013, 2130969014, 2130969015, 2130969030, 2130969031, 2130969051, 2130969058, 2130969059,
        2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969071, 2130969072,
        2130969103, 2130969104, 2130969105, 2130969106, 2130969124, 2130969138, 2130969139, 2130969140,
        2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147,
    };
    public static final int[] attrIdsP3 = {
        2130968618,
    };
    public static final int[] attrIdsQ3 = {
        16843173, 16843551, 2130968619,
    };
    public static final int[] attrIdsR3 = {
        16843015, 2130968659, 2130968665, 2130968666,
    };
    /**
     * Eight values, offsets 0 to 7, all above 2,130,000,000 and in ascending order.
     */
    public static final int[] attrIdsS3 = {
        2130968629, 2130968630, 2130968645, 2130968692, 2130968757, 2130968804, 2130969029, 2130969084,
    };
    public static final int[] attrIdsT3 = {
        2130968793, 2130968794, 2130968795, 2130968796, 2130968797, 2130968798, 2130968799,
    };
    /**
     * Ten values: five below 17,000,000 at offsets 0 to 4, then five above 2,130,000,000 at
     * offsets 5 to 9.
     */
    public static final int[] attrIdsU3 = {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130968791, 2130968800, 2130968801,
        2130968802, 2130969122,
    };
    public static final int[] attrIdsV3 = {
        16842755, 16842960, 16842961,
    };
    public static final int[] attrIdsW3 = {
        16842755, 16842961,
    };
    /**
     * Twelve values in ascending order, offsets 0 to 11.
     */
    public static final int[] attrIdsX3 = {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
        16844049, 16844050, 16844051,
    };
    public static final int[] attrIdsY3 = {
        16843173, 16844052,
    };
    /**
     * Nine values, offsets 0 to 8, with the five values below 17,000,000 ahead of the four larger
     * ones.
     */
    public static final int[] attrIdsZ3 = {
        16842927, 16842948, 16843046, 16843047, 16843048, 2130968745, 2130968747, 2130968920,
        2130969018,
    };
    public static final int[] attrIdsUpperA2 = {
        16842931, 16842996, 16842997, 16843137,
    };
    public static final int[] attrIdsUpperB2 = {
        16843436, 16843437,
    };
    public static final int[] attrIdsUpperC2 = {
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232,
    };
    /**
     * 23 values, offsets 0 to 22; the first 13 are below 17,000,000 and the last 10 are above
     * 2,130,000,000.
     */
    public static final int[] attrIdsUpperD2 = {
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
        16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968612, 2130968620, 2130968712,
        2130968812, 2130968813, 2130968955, 2130969017, 2130969107,
    };
    public static final int[] attrIdsUpperE2 = {
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130968985, 2130969042,
    };
    public static final int[] attrIdsUpperF2 = {
        16843126, 16843465, 2130968963,
    };
    /**
     * One value, so only offset 0 is valid.
     */
    public static final int[] attrIdsUpperG2 = {
        2130969040,
    };
    public static final int[] attrIdsUpperH2 = {
        2130968965, 2130968968,
    };
    /**
     * 17 values, offsets 0 to 16; the first four are below 17,000,000.
     */
    public static final int[] attrIdsUpperI2 = {
        16842970, 16843039, 16843296, 16843364, 2130968688, 2130968703, 2130968736, 2130968805,
        2130968814, 2130968829, 2130968991, 2130968992, 2130969010, 2130969011, 2130969043, 2130969048,
        2130969130,
    };
    public static final int[] attrIdsUpperJ2 = {
        16842930, 16843126, 16843131, 16843362, 2130968983,
    };
    /**
     * Equal in content to attrIdsH4, yet writing to an element of one array leaves the other
     * unchanged because they are different objects.
     */
    public static final int[] attrIdsUpperK2 = {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533,
    };
    public static final int[] attrIdsUpperL2 = {
        16843161,
    };
    /**
     * 14 values, offsets 0 to 13, with three values below 17,000,000 first.
     */
    public static final int[] attrIdsUpperM2 = {
        16843044, 16843045, 16843074, 2130969020, 2130969032, 2130969049, 2130969050, 2130969052,
        2130969085, 2130969086, 2130969087, 2130969111, 2130969112, 2130969113,
    };
    /**
     * 16 values: twelve below 17,000,000 at offsets 0 to 11, then four above 2,130,000,000 at
     * offsets 12 to 15.
     */
    public static final int[] attrIdsUpperN2 = {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
        16843108, 16843692, 16844165, 2130968792, 2130968801, 2130969057, 2130969074,
    };
    /**
     * 30 values, offsets 0 to 29. It shares 2130968713 through 2130968718 with attrIdsA6, where
     * they sit at offsets 3 to 8 instead of 5 to 10 as here.
     */
    public static final int[] attrIdsUpperO2 = {
        16842927, 16843072, 2130968660, 2130968690, 2130968691, 2130968713, 2130968714, 2130968715,
        2130968716, 2130968717, 2130968718, 2130968913, 2130968914, 2130968916, 2130968921, 2130968951,
        2130968952, 2130968983, 2130969044, 2130969045, 2130969046, 2130969093, 2130969094, 2130969095,
        2130969096, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101,
    };
    public static final int[] attrIdsUpperP2 = {
        16842752, 16842970, 2130968966, 2130968967, 2130969083,
    };
    public static final int[] attrIdsUpperQ2 = {
        16842964, 2130968643, 2130968644,
    };
    /**
     * Three values, offsets 0 to 2; 16842960 is also the first value of attrIdsI3, at offset 0 as
     * here.
     */
    public static final int[] attrIdsUpperR2 = {
        16842960, 16842994, 16842995,
    };
}
