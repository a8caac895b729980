/*
 * Holds the pipe catalogue as one semicolon-separated text block with nine fields per line,
 * leaving parsing and lookup to other code.
 */
package com.renlenia.app.catalog

/**
 * Verified pipe table, one pipe a line: id;family;outer diameter, mm;wall, mm;kg per metre;Ду;
 * ВГП variant;source PDF page;1 if the standard does not recommend the size for new design.
 * Masses are the standards' theoretical values for steel of 7,85 g/cm³.
 */
object PipeCatalogData {
    /**
     * Each id is unique, though e114x4 and vgp100l share the same 114 × 4 mm size and 10.85 kg/m.
     * Electric-welded rows leave the Ду and variant fields empty, so two semicolons sit side by
     * side, and every row ends in 0. The masses fit π·(D−s)·s·0.00785 kg/m with D and s in mm, for
     * example e57x3.5: π·53.5·3.5·0.00785 ≈ 4.62. The string is not trimmed here, so each line
     * keeps its indentation and the block opens and closes with a line break.
     */
    val rows = """
        e57x3.5;ELECTRIC;57;3.5;4.62;;;2;0
        e76x3;ELECTRIC;76;3;5.40;;;2;0
        e76x3.5;ELECTRIC;76;3.5;6.26;;;2;0
        e89x3.5;ELECTRIC;89;3.5;7.38;;;2;0
        e89x4;ELECTRIC;89;4;8.38;;;2;0
        e108x3.5;ELECTRIC;108;3.5;9.02;;;3;0
        e108x4;ELECTRIC;108;4;10.26;;;3;0
        e114x4;ELECTRIC;114;4;10.85;;;3;0
        e133x4.5;ELECTRIC;133;4.5;14.26;;;3;0
        e159x4;ELECTRIC;159;4;15.29;;;3;0
        e159x5;ELECTRIC;159;5;18.99;;;3;0
        e219x5;ELECTRIC;219;5;26.39;;;4;0
        e219x6;ELECTRIC;219;6;31.52;;;4;0
        e273x6;ELECTRIC;273;6;39.51;;;4;0
        e273x7;ELECTRIC;273;7;45.92;;;4;0
        e325x8;ELECTRIC;325;8;62.54;;;4;0
        e377x8;ELECTRIC;377;8;72.80;;;4;0
        vgp15l;VGP;21.3;2.35;1.10;15;LIGHT;2;0
        vgp15o;VGP;21.3;2.8;1.28;15;ORDINARY;2;0
        vgp15r;VGP;21.3;3.2;1.43;15;REINFORCED;2;0
        vgp20l;VGP;26.8;2.35;1.42;20;LIGHT;2;0
        vgp20o;VGP;26.8;2.8;1.66;20;ORDINARY;2;0
        vgp20r;VGP;26.8;3.2;1.86;20;REINFORCED;2;0
        vgp25l;VGP;33.5;2.8;2.12;25;LIGHT;2;0
        vgp25o;VGP;33.5;3.2;2.39;25;ORDINARY;2;0
        vgp25r;VGP;33.5;4;2.91;25;REINFORCED;2;0
        vgp32l;VGP;42.3;2.8;2.73;32;LIGHT;2;0
        vgp32o;VGP;42.3;3.2;3.09;32;ORDINARY;2;0
        vgp32r;VGP;42.3;4;3.78;32;REINFORCED;2;0
        vgp40l;VGP;48;3;3.33;40;LIGHT;2;0
        vgp40o;VGP;48;3.5;3.84;40;ORDINARY;2;0
        vgp40r;VGP;48;4;4.34;40;REINFORCED;2;0
        vgp50l;VGP;60;3;4.22;50;LIGHT;2;0
        vgp50o;VGP;60;3.5;4.88;50;ORDINARY;2;0
        vgp50r;VGP;60;4.5;6.16;50;REINFORCED;2;0
        vgp65l;VGP;75.5;3.2;5.71;65;LIGHT;2;0
        vgp65o;VGP;75.5;4;7.05;65;ORDINARY;2;0
        vgp65r;VGP;75.5;4.5;7.88;65;REINFORCED;2;0
        vgp80l;VGP;88.5;3.5;7.34;80;LIGHT;2;0
        vgp80o;VGP;88.5;4;8.34;80;ORDINARY;2;0
        vgp80r;VGP;88.5;4.5;9.32;80;REINFORCED;2;0
        vgp100l;VGP;114;4;10.85;100;LIGHT;2;0
        vgp100o;VGP;114;4.5;12.15;100;ORDINARY;2;0
        vgp100r;VGP;114;5;13.44;100;REINFORCED;2;0
    """
}
