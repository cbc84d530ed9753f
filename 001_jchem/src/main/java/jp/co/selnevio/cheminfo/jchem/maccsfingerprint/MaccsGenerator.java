/*
 * Computes a molecular key fingerprint for one molecule by writing bits into the supplied
 * descriptor, where key number k is stored at zero-based index k-1. Element keys come from one
 * pass over the atoms' atomic numbers. Structural keys come from substructure patterns that are
 * built once as fields and tested on every call. A few keys are decided by ring counts, using a
 * ring query and the smallest set of smallest rings. The descriptor is cleared first and bits are
 * only ever turned on afterwards, so the order of the later tests does not change the result.
 */
package jp.co.selnevio.cheminfo.jchem.maccsfingerprint;

import chemaxon.descriptors.MDGenerator;
import chemaxon.descriptors.MolecularDescriptor;
import chemaxon.struc.Molecule;

/**
 * Generator plugged into the descriptor framework through its generate override. Each MaccsKeys
 * field holds one query pattern, created when the generator is constructed and reused for every
 * molecule passed to generate.
 */
final class MaccsGenerator extends MDGenerator {
    /**
     * The number in each field name is the one-based key it feeds, so bit1 sets index 0. A few
     * fields feed a second key as well, for example bit120 also decides key 137, and those
     * pairings are made in generate, not here.
     */
    private MaccsKeys bit1 = new MaccsKeys("[!0]");

    /**
     * In this group of ring patterns the ring-closure digit closes a ring of a fixed size: four
     * atoms here, three in bit22, five in bit96, six in bit163, seven in bit19 and eight in
     * bit101. The bit8, bit16, bit83 and bit98 variants also require the first ring atom to be
     * neither carbon nor hydrogen.
     */
    private MaccsKeys bit8 = new MaccsKeys("[!#6R!#1]1@*@*@*~1");

    private MaccsKeys bit11 = new MaccsKeys("[R]1@*@*@*~1");

    private MaccsKeys bit13 = new MaccsKeys("[#8]~[#7](~[#6])~[#6]");

    private MaccsKeys bit14 = new MaccsKeys("[#16]-[#16]");

    private MaccsKeys bit15 = new MaccsKeys("[#8]~[#6](~[#8])~[#8]");

    private MaccsKeys bit16 = new MaccsKeys("[!#6R!#1]1@*@*~1");

    private MaccsKeys bit17 = new MaccsKeys("[#6]#[#6]");

    private MaccsKeys bit19 = new MaccsKeys("[R]1@*@*@*@*@*@*~1");

    private MaccsKeys bit21 = new MaccsKeys("[#6]=[#6](~[!#6!#1])~[!#6!#1]");

    private MaccsKeys bit22 = new MaccsKeys("[R]1@*@*~1");

    private MaccsKeys bit23 = new MaccsKeys("[#7]~[#6](~[#8])~[#8]");

    private MaccsKeys bit24 = new MaccsKeys("[#7]-[#8]");

    private MaccsKeys bit25 = new MaccsKeys("[#7]~[#6](~[#7])~[#7]");

    private MaccsKeys bit26 = new MaccsKeys("[#6]@=[#6](@*)@*");

    private MaccsKeys bit28 = new MaccsKeys("[!#6!#1]~[CH2]~[!#6!#1]");

    private MaccsKeys bit30 = new MaccsKeys("[#6]~[!#6](~[#6])(~[#6])~*");

    private MaccsKeys bit31 = new MaccsKeys("[!#6!#1]~[Cl,F,Br,I]");

    private MaccsKeys bit32 = new MaccsKeys("[#6]~[#16]~[#7]");

    private MaccsKeys bit33 = new MaccsKeys("[#7]~[#16]");

    private MaccsKeys bit34 = new MaccsKeys("[CH2]=*");

    private MaccsKeys bit36 = new MaccsKeys("[#16R]");

    private MaccsKeys bit37 = new MaccsKeys("[#7]~[#6](~[#8])~[#7]");

    private MaccsKeys bit38 = new MaccsKeys("[#7]~[#6](~[#6])~[#7]");

    private MaccsKeys bit39 = new MaccsKeys("[#8]~[#16](~[#8])~[#8]");

    private MaccsKeys bit40 = new MaccsKeys("[#16]-[#8]");

    private MaccsKeys bit41 = new MaccsKeys("[#7]#[#6]");

    /**
     * Atoms written as [!#6!#1!H0] are neither carbon nor hydrogen and carry at least one
     * hydrogen. This pattern puts one atom of any kind between two of them, while bit54 and bit53
     * put two and three atoms between them.
     */
    private MaccsKeys bit43 = new MaccsKeys("[!#6!#1!H0]~*~[!#6!#1!H0]");

    private MaccsKeys bit45 = new MaccsKeys("[#6]=[#6]~[#7]");

    private MaccsKeys bit47 = new MaccsKeys("[#16]~*~[#7]");

    private MaccsKeys bit48 = new MaccsKeys("[#8]~[!#6!#1](~[#8])~[#8]");

    private MaccsKeys bit49 = new MaccsKeys("[!+0]");

    private MaccsKeys bit50 = new MaccsKeys("[#6]=[#6](~[#6])~[#6]");

    private MaccsKeys bit51 = new MaccsKeys("[#8]~[#16]~[#6]");

    private MaccsKeys bit52 = new MaccsKeys("[#7]~[#7]");

    private MaccsKeys bit53 = new MaccsKeys("[!#6!#1!H0]~*~*~*~[!#6!#1!H0]");

    private MaccsKeys bit54 = new MaccsKeys("[!#6!#1!H0]~*~*~[!#6!#1!H0]");

    private MaccsKeys bit55 = new MaccsKeys("[#8]~[#16]~[#8]");

    private MaccsKeys bit56 = new MaccsKeys("[#8]~[#7](~[#8])~[#6]");

    private MaccsKeys bit57 = new MaccsKeys("[#8R]");

    private MaccsKeys bit58 = new MaccsKeys("[!#6!#1]~[#16]~[!#6!#1]");

    private MaccsKeys bit59 = new MaccsKeys("[#16]!:*:*");

    private MaccsKeys bit60 = new MaccsKeys("[#16]=[#8]");

    /**
     * The D primitives exclude degrees zero, one and two, so only sulfur with three or more
     * explicit connections matches. bit112, bit122 and bit148 use the same exclusion on other
     * atoms.
     */
    private MaccsKeys bit61 = new MaccsKeys("[#16!D0!D1!D2]");

    private MaccsKeys bit62 = new MaccsKeys("[R]!@[R]");

    private MaccsKeys bit63 = new MaccsKeys("[#7]=[#8]");

    private MaccsKeys bit64 = new MaccsKeys("[#16]!@[R]");

    private MaccsKeys bit65 = new MaccsKeys("n:[#6]");

    private MaccsKeys bit66 = new MaccsKeys("[#6]~[#6](~[#6])(~[#6])~*");

    private MaccsKeys bit67 = new MaccsKeys("[#16]~[!#6!#1]");

    private MaccsKeys bit68 = new MaccsKeys("[!#6!#1!H0]~[!#6!#1!H0]");

    private MaccsKeys bit69 = new MaccsKeys("[!#6!#1]~[!#6!#1!H0]");

    private MaccsKeys bit70 = new MaccsKeys("[!#6!#1]~[#7]~[!#6!#1]");

    private MaccsKeys bit71 = new MaccsKeys("[#7]~[#8]");

    private MaccsKeys bit72 = new MaccsKeys("[#8]~*~*~[#8]");

    private MaccsKeys bit73 = new MaccsKeys("[#16]=*");

    private MaccsKeys bit74 = new MaccsKeys("[#6H3]~*~[#6H3]");

    private MaccsKeys bit75 = new MaccsKeys("[#7R]!@*");

    private MaccsKeys bit76 = new MaccsKeys("[#6]=[#6](~*)~*");

    private MaccsKeys bit77 = new MaccsKeys("[#7]~*~[#7]");

    private MaccsKeys bit78 = new MaccsKeys("[#7]=[#6]");

    private MaccsKeys bit79 = new MaccsKeys("[#7]~*~*~[#7]");

    private MaccsKeys bit80 = new MaccsKeys("[#7]~*~*~*~[#7]");

    private MaccsKeys bit81 = new MaccsKeys("[#16]~[!D0!D1!D2]");

    private MaccsKeys bit82 = new MaccsKeys("[#6H2](~[!#6!#1!H0])~*");

    private MaccsKeys bit83 = new MaccsKeys("[!#6R!#1]1@*@*@*@*~1");

    private MaccsKeys bit84 = new MaccsKeys("[#7!H0!H1]");

    private MaccsKeys bit85 = new MaccsKeys("[#7](~[#6])(~[#6])~[#6]");

    private MaccsKeys bit86 = new MaccsKeys("[#6H2]~[!#6!#1]~[#6H2]");

    private MaccsKeys bit87 = new MaccsKeys("[Cl,F,Br,I]!@[R]");

    private MaccsKeys bit89 = new MaccsKeys("[#8]~*~*~*~[#8]");

    private MaccsKeys bit90 = new MaccsKeys("[#6H2](~*)~*~*~[!#6!#1!H0]");

    private MaccsKeys bit91 = new MaccsKeys("[#6H2](~*)~*~*~*~[!#6!#1!H0]");

    private MaccsKeys bit92 = new MaccsKeys("[#8]~[#6](~[#7])~[#6]");

    private MaccsKeys bit93 = new MaccsKeys("[#6H3]~[!#6!#1]");

    private MaccsKeys bit94 = new MaccsKeys("[#7]~[!#6!#1]");

    private MaccsKeys bit95 = new MaccsKeys("[#7]~*~*~[#8]");

    private MaccsKeys bit96 = new MaccsKeys("[R]1@*@*@*@*~1");

    private MaccsKeys bit97 = new MaccsKeys("[#7]~*~*~*~[#8]");

    private MaccsKeys bit98 = new MaccsKeys("[!#6R!#1]1@*@*@*@*@*~1");

    private MaccsKeys bit99 = new MaccsKeys("[#6]=[#6]");

    private MaccsKeys bit100 = new MaccsKeys("[#7]~[#6H2]~*");

    private MaccsKeys bit101 = new MaccsKeys("[R]1@*@*@*@*@*@*@*~1");

    private MaccsKeys bit102 = new MaccsKeys("[#8]~[!#6!#1]");

    private MaccsKeys bit104 = new MaccsKeys("[#6H2](~*)~*~[!#6!#1!H0]");

    private MaccsKeys bit105 = new MaccsKeys("[R](@*)(@*)@*");

    private MaccsKeys bit106 = new MaccsKeys("[!#6!#1]~*(~[!#6!#1])~[!#6!#1]");

    private MaccsKeys bit107 = new MaccsKeys("[Cl,F,Br,I]~[!D0!D1!D2]");

    private MaccsKeys bit108 = new MaccsKeys("[#6H3]~*~*~*~[#6H2]~*");

    private MaccsKeys bit109 = new MaccsKeys("[#8]~[#6H2]~*");

    private MaccsKeys bit110 = new MaccsKeys("[#7]~[#6]~[#8]");

    private MaccsKeys bit111 = new MaccsKeys("[#7]~*~[#6H2]~*");

    private MaccsKeys bit112 = new MaccsKeys("[!D0!D1!D2!D3]");

    private MaccsKeys bit113 = new MaccsKeys("[#8]!:a");

    private MaccsKeys bit114 = new MaccsKeys("[#6H3]~[#6H2]~*");

    private MaccsKeys bit115 = new MaccsKeys("[#6H3]~*~[#6H2]~*");

    private MaccsKeys bit116 = new MaccsKeys("[#6H3]~*~*~[#6H2]~*");

    private MaccsKeys bit117 = new MaccsKeys("[#7]~*~[#8]");

    private MaccsKeys bit118 = new MaccsKeys("[#6H2]([#6H2]*)*");

    private MaccsKeys bit119 = new MaccsKeys("[#7]=*");

    private MaccsKeys bit120 = new MaccsKeys("[!#6R]");

    private MaccsKeys bit121 = new MaccsKeys("[#7R]");

    private MaccsKeys bit122 = new MaccsKeys("[#7!D0!D1!D2]");

    private MaccsKeys bit123 = new MaccsKeys("[#8]~[#6]~[#8]");

    private MaccsKeys bit124 = new MaccsKeys("[!#6!#1]~[!#6!#1]");

    private MaccsKeys bit126 = new MaccsKeys("[#8](!@*)!@*");

    private MaccsKeys bit127 = new MaccsKeys("[#8]!@[R]");

    private MaccsKeys bit128 = new MaccsKeys("[#6H2](~*~*~*~[#6H2]~*)~*");

    private MaccsKeys bit129 = new MaccsKeys("[#6H2](~*~*~[#6H2]~*)~*");

    private MaccsKeys bit131 = new MaccsKeys("[!#6!#1!H0]");

    private MaccsKeys bit132 = new MaccsKeys("[#8]~*~[#6H2]~*");

    private MaccsKeys bit133 = new MaccsKeys("[#7]!@[R]");

    private MaccsKeys bit135 = new MaccsKeys("[#7]!:a");

    private MaccsKeys bit136 = new MaccsKeys("[#8]=*");

    private MaccsKeys bit138 = new MaccsKeys("[#6H2](~[!#6!#1])~*");

    private MaccsKeys bit139 = new MaccsKeys("[#8!H0]");

    private MaccsKeys bit140 = new MaccsKeys("[#8]");

    private MaccsKeys bit141 = new MaccsKeys("[#6H3]");

    private MaccsKeys bit142 = new MaccsKeys("[#7]");

    private MaccsKeys bit144 = new MaccsKeys("a(!:*):a!:*");

    private MaccsKeys bit147 = new MaccsKeys("[#6H2](~[#6H2]~*)~*");

    private MaccsKeys bit148 = new MaccsKeys("[!#6!#1!D0!D1!D2]");

    /**
     * Matches carbon with three or four hydrogens. Its count feeds two keys in generate.
     */
    private MaccsKeys bit149 = new MaccsKeys("[#6;H3,H4]");

    private MaccsKeys bit150 = new MaccsKeys("[R](!@*)@*!@*");

    private MaccsKeys bit151 = new MaccsKeys("[#7!H0]");

    private MaccsKeys bit152 = new MaccsKeys("[#8]~[#6](~[#6])~[#6]");

    private MaccsKeys bit154 = new MaccsKeys("[#8]=[#6]");

    private MaccsKeys bit155 = new MaccsKeys("[#6H2](!@*)!@*");

    private MaccsKeys bit156 = new MaccsKeys("[#7]~[!D0!D1!D2]");

    private MaccsKeys bit157 = new MaccsKeys("[#8]-[#6]");

    private MaccsKeys bit158 = new MaccsKeys("[#7]-[#6]");

    /**
     * The lone aromatic primitive matches any aromatic atom, and bit165 below likewise matches any
     * ring atom, so these keys only ask whether such an atom exists.
     */
    private MaccsKeys bit162 = new MaccsKeys("a");

    private MaccsKeys bit163 = new MaccsKeys("[R]1@*@*@*@*@*~1");

    private MaccsKeys bit165 = new MaccsKeys("[R]");

    /**
     * Uses component-level grouping, so the two atoms must lie in different disconnected parts.
     * The key is therefore set only for a molecule made of two or more separate fragments.
     */
    private MaccsKeys bit166 = new MaccsKeys("(*).(*)");

    @Override
    public String[] generate(Molecule mol, MolecularDescriptor md) {
        // md must be a MaccsFP, because the cast throws ClassCastException for any other
        // descriptor type.
        MaccsFP fp = (MaccsFP) md;
        int acount = mol.getAtomCount();
        // Clearing is required because every later step only sets bits to 1. Without it, a reused
        // descriptor would keep keys from the previous molecule.
        fp.clear();

        // bit125
        int[][][] arings = mol.getAromaticAndAliphaticRings(1, true, true, 6, 0);
        // Key 125 is set when the first array returned by the ring query holds at least two rings.
        // One ring there leaves the bit clear.
        if (arings[0].length >= 2) {
            fp.set(124, 1);
        }

        // atoms ==> element-class bits
        for (int i = 0; i < acount; i++) {
            // Maps each atom's atomic number to an element-class key. Atomic numbers with no case,
            // such as 1, 6, 7 and 8, set nothing here and are covered only by the patterns.
            // Repeated atoms of one element just set the same bit again, which is harmless.
            switch (mol.getAtom(i).getAtno()) {
                case 3:
                case 11:
                case 19:
                case 37:
                case 55:
                case 87:
                    fp.set(34, 1); break;

                case 4:
                case 12:
                case 20:
                case 38:
                case 56:
                case 88:
                    fp.set(9, 1); break;

                case 5:
                case 13:
                case 31:
                case 49:
                    fp.set(17, 1); break;

                // Each halogen sets its own key and also index 133, which is shared by numbers 9,
                // 17, 35 and 53. So a molecule with any one of them has key 134 on, as in
                // chlorobenzene, which sets indexes 102 and 133.
                case 9:
                    fp.set(41, 1);
                    fp.set(133, 1);
                    break;

                case 14:
                    fp.set(19, 1); break;

                case 15:
                    fp.set(28, 1); break;

                case 16:
                    fp.set(87, 1); break;

                case 17:
                    fp.set(102, 1);
                    fp.set(133, 1);
                    break;

                case 21:
                case 22:
                case 39:
                case 40:
                case 72:
                    fp.set(4, 1); break;

                case 23:
                case 24:
                case 25:
                case 41:
                case 42:
                case 43:
                case 73:
                case 74:
                case 75:
                    fp.set(6, 1); break;

                case 26:
                case 27:
                case 28:
                case 44:
                case 45:
                case 46:
                case 76:
                case 77:
                case 78:
                    fp.set(8, 1); break;

                case 29:
                case 30:
                case 47:
                case 48:
                case 79:
                case 80:
                    fp.set(11, 1); break;

                case 32:
                case 33:
                case 34:
                case 50:
                case 51:
                case 52:
                case 82:
                case 83:
                    fp.set(2, 1); break;

                case 35:
                    fp.set(45, 1);
                    fp.set(133, 1);
                    break;

                case 53:
                    fp.set(26, 1);
                    fp.set(133, 1);
                    break;

                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                    fp.set(5, 1); break;

                // Atomic number 81 belongs to two of the element groups used here, so it sets both
                // index 2 and index 17 rather than just one.
                case 81:
                    fp.set(2, 1);
                    fp.set(17, 1);
                    break;

                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                case 96:
                case 97:
                case 98:
                case 99:
                case 100:
                case 101:
                case 102:
                case 103:
                    fp.set(3, 1); break;
            }
        }

        // bit1
        if (bit1.matches(mol)) {
            fp.set(0, 1);
        }
        // bit8
        if (bit8.matches(mol)) {
            fp.set(7, 1);
        }
        // bit11
        if (bit11.matches(mol)) {
            fp.set(10, 1);
        }
        // bit13
        if (bit13.matches(mol)) {
            fp.set(12, 1);
        }
        // bit14
        if (bit14.matches(mol)) {
            fp.set(13, 1);
        }
        // bit15
        if (bit15.matches(mol)) {
            fp.set(14, 1);
        }
        // bit16
        if (bit16.matches(mol)) {
            fp.set(15, 1);
        }
        // bit17
        if (bit17.matches(mol)) {
            fp.set(16, 1);
        }
        // bit19
        if (bit19.matches(mol)) {
            fp.set(18, 1);
        }
        // bit21
        if (bit21.matches(mol)) {
            fp.set(20, 1);
        }
        // bit22
        if (bit22.matches(mol)) {
            fp.set(21, 1);
        }
        // bit23
        if (bit23.matches(mol)) {
            fp.set(22, 1);
        }
        // bit24
        if (bit24.matches(mol)) {
            fp.set(23, 1);
        }
        // bit25
        if (bit25.matches(mol)) {
            fp.set(24, 1);
        }
        // bit26
        if (bit26.matches(mol)) {
            fp.set(25, 1);
        }
        // bit28
        if (bit28.matches(mol)) {
            fp.set(27, 1);
        }
        // bit30
        if (bit30.matches(mol)) {
            fp.set(29, 1);
        }
        // bit31
        if (bit31.matches(mol)) {
            fp.set(30, 1);
        }
        // bit32
        if (bit32.matches(mol)) {
            fp.set(31, 1);
        }
        // bit33
        if (bit33.matches(mol)) {
            fp.set(32, 1);
        }
        // bit34
        if (bit34.matches(mol)) {
            fp.set(33, 1);
        }
        // bit36
        if (bit36.matches(mol)) {
            fp.set(35, 1);
        }
        // bit37
        if (bit37.matches(mol)) {
            fp.set(36, 1);
        }
        // bit38
        if (bit38.matches(mol)) {
            fp.set(37, 1);
        }
        // bit39
        if (bit39.matches(mol)) {
            fp.set(38, 1);
        }
        // bit40
        if (bit40.matches(mol)) {
            fp.set(39, 1);
        }
        // bit41
        if (bit41.matches(mol)) {
            fp.set(40, 1);
        }
        // bit43
        if (bit43.matches(mol)) {
            fp.set(42, 1);
        }
        // bit45
        if (bit45.matches(mol)) {
            fp.set(44, 1);
        }
        // bit47
        if (bit47.matches(mol)) {
            fp.set(46, 1);
        }
        // bit48
        if (bit48.matches(mol)) {
            fp.set(47, 1);
        }
        // bit49
        if (bit49.matches(mol)) {
            fp.set(48, 1);
        }
        // bit50
        if (bit50.matches(mol)) {
            fp.set(49, 1);
        }
        // bit51
        if (bit51.matches(mol)) {
            fp.set(50, 1);
        }
        // bit52
        if (bit52.matches(mol)) {
            fp.set(51, 1);
        }
        // bit53
        if (bit53.matches(mol)) {
            fp.set(52, 1);
        }
        // bit54
        if (bit54.matches(mol)) {
            fp.set(53, 1);
        }
        // bit55
        if (bit55.matches(mol)) {
            fp.set(54, 1);
        }
        // bit56
        if (bit56.matches(mol)) {
            fp.set(55, 1);
        }
        // bit57
        if (bit57.matches(mol)) {
            fp.set(56, 1);
        }
        // bit58
        if (bit58.matches(mol)) {
            fp.set(57, 1);
        }
        // bit59
        if (bit59.matches(mol)) {
            fp.set(58, 1);
        }
        // bit60
        if (bit60.matches(mol)) {
            fp.set(59, 1);
        }
        // bit61
        if (bit61.matches(mol)) {
            fp.set(60, 1);
        }
        // bit62
        if (bit62.matches(mol)) {
            fp.set(61, 1);
        }
        // bit63
        if (bit63.matches(mol)) {
            fp.set(62, 1);
        }
        // bit64
        if (bit64.matches(mol)) {
            fp.set(63, 1);
        }
        // bit65
        if (bit65.matches(mol)) {
            fp.set(64, 1);
        }
        // bit66
        if (bit66.matches(mol)) {
            fp.set(65, 1);
        }
        // bit67
        if (bit67.matches(mol)) {
            fp.set(66, 1);
        }
        // bit68
        if (bit68.matches(mol)) {
            fp.set(67, 1);
        }
        // bit69
        if (bit69.matches(mol)) {
            fp.set(68, 1);
        }
        // bit70
        if (bit70.matches(mol)) {
            fp.set(69, 1);
        }
        // bit71
        if (bit71.matches(mol)) {
            fp.set(70, 1);
        }
        // bit72
        if (bit72.matches(mol)) {
            fp.set(71, 1);
        }
        // bit73
        if (bit73.matches(mol)) {
            fp.set(72, 1);
        }
        // bit74
        if (bit74.matches(mol)) {
            fp.set(73, 1);
        }
        // bit75
        if (bit75.matches(mol)) {
            fp.set(74, 1);
        }
        // bit76
        if (bit76.matches(mol)) {
            fp.set(75, 1);
        }
        // bit77
        if (bit77.matches(mol)) {
            fp.set(76, 1);
        }
        // bit78
        if (bit78.matches(mol)) {
            fp.set(77, 1);
        }
        // bit79
        if (bit79.matches(mol)) {
            fp.set(78, 1);
        }
        // bit80
        if (bit80.matches(mol)) {
            fp.set(79, 1);
        }
        // bit81
        if (bit81.matches(mol)) {
            fp.set(80, 1);
        }
        // bit82
        if (bit82.matches(mol)) {
            fp.set(81, 1);
        }
        // bit83
        if (bit83.matches(mol)) {
            fp.set(82, 1);
        }
        // bit84
        if (bit84.matches(mol)) {
            fp.set(83, 1);
        }
        // bit85
        if (bit85.matches(mol)) {
            fp.set(84, 1);
        }
        // bit86
        if (bit86.matches(mol)) {
            fp.set(85, 1);
        }
        // bit87
        if (bit87.matches(mol)) {
            fp.set(86, 1);
        }
        // bit89
        if (bit89.matches(mol)) {
            fp.set(88, 1);
        }
        // bit90
        if (bit90.matches(mol)) {
            fp.set(89, 1);
        }
        // bit91
        if (bit91.matches(mol)) {
            fp.set(90, 1);
        }
        // bit92
        if (bit92.matches(mol)) {
            fp.set(91, 1);
        }
        // bit93
        if (bit93.matches(mol)) {
            fp.set(92, 1);
        }
        // bit94
        if (bit94.matches(mol)) {
            fp.set(93, 1);
        }
        // bit95
        if (bit95.matches(mol)) {
            fp.set(94, 1);
        }
        // bit96
        if (bit96.matches(mol)) {
            fp.set(95, 1);
        }
        // bit97
        if (bit97.matches(mol)) {
            fp.set(96, 1);
        }
        // bit98
        if (bit98.matches(mol)) {
            fp.set(97, 1);
        }
        // bit99
        if (bit99.matches(mol)) {
            fp.set(98, 1);
        }
        // bit100
        if (bit100.matches(mol)) {
            fp.set(99, 1);
        }
        // bit101
        if (bit101.matches(mol)) {
            fp.set(100, 1);
        }
        // bit102
        if (bit102.matches(mol)) {
            fp.set(101, 1);
        }
        // bit104
        if (bit104.matches(mol)) {
            fp.set(103, 1);
        }
        // bit105
        if (bit105.matches(mol)) {
            fp.set(104, 1);
        }
        // bit106
        if (bit106.matches(mol)) {
            fp.set(105, 1);
        }
        // bit107
        if (bit107.matches(mol)) {
            fp.set(106, 1);
        }
        // bit108
        if (bit108.matches(mol)) {
            fp.set(107, 1);
        }
        // bit109
        if (bit109.matches(mol)) {
            fp.set(108, 1);
        }
        // bit110
        if (bit110.matches(mol)) {
            fp.set(109, 1);
        }
        // bit111
        if (bit111.matches(mol)) {
            fp.set(110, 1);
        }
        // bit112
        if (bit112.matches(mol)) {
            fp.set(111, 1);
        }
        // bit113
        if (bit113.matches(mol)) {
            fp.set(112, 1);
        }
        // bit114
        if (bit114.matches(mol)) {
            fp.set(113, 1);
        }
        // bit115
        if (bit115.matches(mol)) {
            fp.set(114, 1);
        }
        // bit116
        if (bit116.matches(mol)) {
            fp.set(115, 1);
        }
        // bit117
        if (bit117.matches(mol)) {
            fp.set(116, 1);
        }
        // bit118
        int cc = bit118.countMatches(mol, 2);
        if (cc > 1) {
            fp.set(117, 1);
        }
        // bit119
        if (bit119.matches(mol)) {
            fp.set(118, 1);
        }
        // bit120, bit137
        cc = bit120.countMatches(mol, 2);
        if (cc > 1) {
            fp.set(119, 1);
        }
        if (cc > 0) {
            fp.set(136, 1);
        }
        // bit121
        if (bit121.matches(mol)) {
            fp.set(120, 1);
        }
        // bit122
        if (bit122.matches(mol)) {
            fp.set(121, 1);
        }
        // bit123
        if (bit123.matches(mol)) {
            fp.set(122, 1);
        }
        // bit124, bit130
        cc = bit124.countMatches(mol, 2);
        if (cc > 0) {
            fp.set(123, 1);
        }
        if (cc > 1) {
            fp.set(129, 1);
        }
        // bit126
        if (bit126.matches(mol)) {
            fp.set(125, 1);
        }
        // bit127, bit143
        cc = bit127.countMatches(mol, 2);
        if (cc > 1) {
            fp.set(126, 1);
        }
        if (cc > 0) {
            fp.set(142, 1);
        }
        // bit128
        if (bit128.matches(mol)) {
            fp.set(127, 1);
        }
        // bit129
        if (bit129.matches(mol)) {
            fp.set(128, 1);
        }
        // bit131
        cc = bit131.countMatches(mol, 2);
        if (cc > 1) {
            fp.set(130, 1);
        }
        // bit132
        if (bit132.matches(mol)) {
            fp.set(131, 1);
        }
        // bit133
        if (bit133.matches(mol)) {
            fp.set(132, 1);
        }
        // bit135
        if (bit135.matches(mol)) {
            fp.set(134, 1);
        }
        // bit136
        int numn136 = bit136.countMatches(mol, 2);
        if (numn136 > 1) {
            fp.set(135, 1);
        }
        // bit138, bit153
        cc = bit138.countMatches(mol, 2);
        if (cc > 1) {
            fp.set(137, 1);
        }
        if (cc > 0) {
            fp.set(152, 1);
        }
        // bit139
        if (bit139.matches(mol)) {
            fp.set(138, 1);
        }
        // bit140, bit146, bit159, bit164
        cc = bit140.countMatches(mol, 4);
        if (cc > 3) {
            fp.set(139, 1);
        }
        if (cc > 2) {
            fp.set(145, 1);
        }
        if (cc > 1) {
            fp.set(158, 1);
        }
        if (cc > 0) {
            fp.set(163, 1);
        }
        // bit141
        cc = bit141.countMatches(mol, 3);
        if (cc > 2) {
            fp.set(140, 1);
        }
        // bit142, bit161
        cc = bit142.countMatches(mol, 2);
        if (cc > 1) {
            fp.set(141, 1);
        }
        if (cc > 0) {
            fp.set(160, 1);
        }
        // bit144
        if (bit144.matches(mol)) {
            fp.set(143, 1);
        }
        // bit147
        if (bit147.matches(mol)) {
            fp.set(146, 1);
        }
        // bit148
        if (bit148.matches(mol)) {
            fp.set(147, 1);
        }
        // bit149, bit160
        cc = bit149.countMatches(mol, 2);
        if (cc > 1) {
            fp.set(148, 1);
        }
        if (cc > 0) {
            fp.set(159, 1);
        }
        // bit150
        if (bit150.matches(mol)) {
            fp.set(149, 1);
        }
        // bit151
        if (bit151.matches(mol)) {
            fp.set(150, 1);
        }
        // bit152
        if (bit152.matches(mol)) {
            fp.set(151, 1);
        }
        // bit154
        if (bit154.matches(mol)) {
            fp.set(153, 1);
        }
        // bit155
        if (bit155.matches(mol)) {
            fp.set(154, 1);
        }
        // bit156
        if (bit156.matches(mol)) {
            fp.set(155, 1);
        }
        // bit157
        if (bit157.matches(mol)) {
            fp.set(156, 1);
        }
        // bit158
        if (bit158.matches(mol)) {
            fp.set(157, 1);
        }
        // bit162
        if (bit162.matches(mol)) {
            fp.set(161, 1);
        }
        // bit163
        if (bit163.matches(mol)) {
            fp.set(162, 1);
        }
        // bit165
        if (bit165.matches(mol)) {
            fp.set(164, 1);
        }
        // bit166
        if (bit166.matches(mol)) {
            fp.set(165, 1);
        }

        // bit145
        boolean b145 = false;
        // Each SSSR entry is an array of atom indexes, so its length is the ring size. Key 145
        // needs at least two rings of size six.
        int[][] ssets = mol.getSSSR();
        for (int i = 0; i < ssets.length; i++) {
            // Rings of any other size are skipped and never change b145.
            if (ssets[i].length != 6) {
                continue; // not a six-membered ring
            }
            // The first six-membered ring only sets b145, and the second finds it already true,
            // sets index 144 and stops the loop. For example, fused bicyclic rings of six atoms
            // each give two such rings and set the key, while a single six-membered ring leaves it
            // clear.
            if (b145) {
                fp.set(144, 1);
                break;
            }
            b145 = true;
        }

        // The fingerprint has already been written into md, so nothing is returned here.
        return null;
    }
}
