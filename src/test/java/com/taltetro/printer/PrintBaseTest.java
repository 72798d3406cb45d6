/*
 * These tests drive PrintFun through an anonymous subclass whose SendData appends to an in-memory
 * buffer and whose Open returns true, so each assertion reads the exact bytes that a printing
 * method produced. They check how command strings become bytes, that text lines go out as GB2312
 * with a newline inside the optional outTextCom wrapper, and that column widths are counted in
 * GB2312 bytes rather than characters.
 */
package com.taltetro.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * The ESC/POS command and GB2312 text rules that the receipt rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintBaseTest {
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final PrintFun printer = new PrintFun() {
        @Override
        protected void SendData(byte[] data) {
            sent.write(data, 0, data.length);
        }

        @Override
        protected boolean Open() {
            return true;
        }
    };

    private byte[] gb(String text) {
        return text.getBytes(Charset.forName("GB2312"));
    }

    @Test
    public void commandsAreCommaSeparatedDecimalBytes() {
        // The expected bytes show that an empty field, a value above a byte (256) and a non-number
        // ("x") each become a 0 byte.
        printer.initCom = "27,64,,256,x";
        printer.InitPrinter();
        assertArrayEquals(new byte[]{27, 64, 0, 0, 0}, sent.toByteArray());
    }

    @Test
    public void textLinesAreGb2312WithANewlineAndTheOptionalWrapper() {
        printer.PrintLeftString("凭证号：A1");
        assertArrayEquals(gb("凭证号：A1\n"), sent.toByteArray());

        sent.reset();
        // The "d" splits the wrapper: the bytes before it go out ahead of the text line, and the
        // bytes after it follow the line's newline.
        printer.outTextCom = "27,33,8,d,27,33,0";
        printer.PrintLeftString("合计");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{27, 33, 8}, 0, 3);
        expected.write(gb("合计\n"), 0, gb("合计\n").length);
        expected.write(new byte[]{27, 33, 0}, 0, 3);
        assertArrayEquals(expected.toByteArray(), sent.toByteArray());
    }

    @Test
    public void widthsCountGb2312BytesNotCharacters() {
        // The GB2312 lengths decide the padding: 欢迎光临 is 8 bytes and 金额 is 4, not 4 and 2
        // characters.
        assertEquals("            欢迎光临", printer.makeAlignCenter("欢迎光临"));
        assertEquals("金额            12.5", printer.make2AlignSideLeft("金额", "12.5"));
        // The 12-byte name is cut to 商品名称 (8 bytes) plus one space, because a ninth byte would
        // split 中文 character 很 in half.
        assertEquals("商品名称 ", printer.makeListItemGeneral(new String[]{"商品名称很长"}, new String[]{"L"}, new int[]{9}));
        // Column widths are 4, 5 and 1: "A" plus 3 spaces, then 中 (2 bytes) centred in 5 as 1
        // space, 中 and 2 spaces, then "|".
        assertEquals("A    中  |", printer.makeListItemGeneral(new String[]{"A", "中", "|"}, new String[]{"L", "C", "R"}, new int[]{4, 5, 1}));
        assertEquals("3.5", printer.GetNumberString(3.50, true));
    }
}
