/*
 * Turns text lines and comma-separated decimal byte commands into byte arrays for a printer, and
 * leaves the actual transport (SendData, Open) to subclasses. The public fields hold the text
 * encoding, the command strings and the line width; callers may change them before printing. Every
 * layout helper measures text in bytes of encodingType against bytesOfLine. Commands that wrap
 * text, such as bigFontCom and outTextCom, hold a prefix and a suffix split at ",d,", where d
 * marks the place of the text. The formatting helpers return strings, which the Print methods send
 * through SendLineText.
 */
package com.taltetro.printer;

import android.util.Log;

import com.taltetro.utils.ExtUtils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

/**
 * 打印基类，封装打印机的通用操作，将打印机的开启和关闭，消息给设备的操作统一起来
 *
 */
public abstract class PrintBase {
    /**
     * Used both to encode output and to measure widths; in GB2312 a Chinese character takes two
     * bytes and ASCII takes one, so "合计" counts as 4.
     */
    public String encodingType;
    public String initCom;//打印机初始化指令
    public String bigFontCom;//打印机大字体字符指令

    public String outTextCom;//打印输出文字指令

    public String cutCom;//打印切纸指令

    /**
     * A width budget in bytes, not characters, used by every alignment helper below.
     */
    public int bytesOfLine;//一行字节数

    public int printCount;//打印次数

    public String headTitle; //打印信息中的标题信息

    /**
     * 将字节数组发送到打印机
     * @param arrayData 需要发送的字节数组
     */
    protected abstract void SendData(byte[] arrayData);

    /**
     * 打开打印机
     * @return boolean 是否打开
     * @throws Exception 异常
     */
    protected  abstract boolean Open() throws Exception;

    public void Close(){}

    //============================================
    /**
     * 构造函数
     */
    public PrintBase()
    {
        try
        {
            this.encodingType = "GB2312";   //默认文本字符编码
            this.initCom = "27,64";         //默认初始化指令
            this.bigFontCom = "29,33,1,d,29,33,0";      //默认大字体打印指令
            this.outTextCom = "d";          //默认打印输出文字设置
            this.cutCom = "27,105";          //默认切纸指令
            this.bytesOfLine = 32;          //默认一行字节数
            this.printCount = 1;            //默认打印次数
            this.headTitle = "欢迎光临";    //默认头部标题
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 初始化打印设置
     * @return 是否发送成功
     */
    public boolean InitPrinter() {
        return SendCommand(initCom);
    }

    /**
     * 发送指令到指令打印机
     * @param strCom 指令字符串，已英文逗号分隔每个十进制字节值
     * @return 发送是否成功
     */
    private boolean SendCommand(String strCom)
    {
        boolean bRet = false;
        try
        {
            // Each item is parsed as a decimal number and narrowed to one byte, so "27,64" becomes
            // two bytes. Any exception from parsing or from SendData makes the result false
            // instead of propagating.
            String strItems[] = ExtUtils.RecvSplit(strCom, ",");
            byte tmpByte[] = new byte[strItems.length];
            for (int i = 0; i < strItems.length; i++)
            {
                String strItem = strItems[i];
                tmpByte[i] = (byte) ExtUtils.parseInt(strItem);
            }
            Log.v("发送指令", strCom);
            SendData(tmpByte);
            bRet = true;
        }
        catch (Exception ex)
        {
            Log.v("发送指令失败", "发送打印指令失败");
            bRet = false;
        }
        return bRet;
    }

    /**
     * 根据给入的标题打印出带大字体的标题信息
     * @param strTitle 标题信息
     * @return 是否打印成功
     */
    public boolean PrintTitle(String strTitle){
        // Without a ",d," separator the title prints at normal size. The method returns false
        // if any send fails.
        boolean bRet = true;
        // With the default value, "29,33,1" is sent before the title and "29,33,0" after it.
        String strItems[] = ExtUtils.RecvSplit(bigFontCom, ",d,");
        if (strItems.length >= 2){
            bRet = SendCommand(strItems[0]);
        }

        bRet &= SendLineText(makeAlignCenter(strTitle));

        if (strItems.length >= 2){
            bRet &= SendCommand(strItems[1]);
        }

        return bRet;
    }

    /**
     * 设置为2倍高打印
     */
    public void setPrint2Y(){
        // Sends only the part before ",d,", so the larger size stays on until setPrint1Y sends the
        // part after it.
        String strItems[] = ExtUtils.RecvSplit(bigFontCom, ",d,");
        if (strItems.length >= 2){
            SendCommand(strItems[0]);
        }
    }

    /**
     * 设置为正常高度打印
     */
    public void setPrint1Y() {
        String strItems[] = ExtUtils.RecvSplit(bigFontCom, ",d,");
        if (strItems.length >= 2){
            SendCommand(strItems[1]);
        }
    }

    /**
     * 打印输出居中的字符串
     * @param strText 字符串
     * @return 是否输出成功
     */
    public boolean PrintCenterString(String strText){
        return SendLineText(makeAlignCenter(strText));
    }

    /**
     * 打印输出左对齐的字符串
     * @param strText 字符串
     * @return 是否输出成功
     */
    public boolean PrintLeftString(String strText){
        return SendLineText(strText);
    }

    /**
     * 将输出设备切纸
     * @return ..
     */
    public boolean PrintCut() {
        // A null or empty cut command counts as success with nothing sent.
        if (cutCom == null || cutCom.equalsIgnoreCase("")) {
            return true;
        }
        return SendCommand(cutCom);
    }

    /**
     * 打印一个列表记录行
     * @return ..
     */
    public boolean PrintOneLine() {
        return SendLineText(makeListLine());
    }

    /**
     * 输出一行数据到发送设备中
     * @param strText 单行字符串文本
     * @return 是否成功
     */
    public boolean  SendLineText(String strText){
        boolean bRet = false;
        byte tmpData[] = null;
        Log.d("打印发送内容:",strText);
        try
        {
            // The appended newline makes each call end one printed line. An unknown encodingType
            // throws here, and the method then returns false.
            tmpData = (strText + "\n").getBytes(encodingType);
            // An empty value or a bare "d" means there are no wrapping commands, so only the text
            // bytes go out.
            if (outTextCom.length() == 0 || outTextCom.equalsIgnoreCase("d")){
                SendData(tmpData);
                bRet = true;
                return true;
            }

            String strItems[] = outTextCom.split(",d,");
            // With both a prefix and a suffix around d, the text is sent between them; any other
            // shape sends the text alone.
            if (strItems.length == 2)
            {
                SendCommand(strItems[0]);
                SendData(tmpData);
                SendCommand(strItems[1]);
            }
            else
            {
                SendData(tmpData);
            }
            bRet = true;
        }
        catch (Exception ex)
        {
            Log.v("发送文本指令失败原因", ex.getMessage());
            bRet = false;
        }
        return bRet;
    }

    /**
     * 字符串居中的显示
     * @param content 字符串
     * @return 打印的字符串
     */
    public String makeAlignCenter(String content)
    {
        return makeAlignCenter(bytesOfLine, content);
    }
    public String makeAlignCenter(int lineLength, String content)
    {
        StringBuilder strRet = new StringBuilder(content);
        try
        {
            // Only left padding is added: width 32 and a 4-byte text give (32-4)/2 = 14 spaces,
            // and an odd remainder is dropped. Text wider than the line gets no padding.
            int numP = (lineLength - content.getBytes(encodingType).length) / 2;
            while (numP > 0)
            {
                strRet.insert(0, " ");
                numP--;
            }
        }
        catch (Exception ex)
        {
            // On an encoding failure the text comes back unpadded.
            Log.v("makeAlignCenter", ex.getMessage());
        }

        return strRet.toString();
    }

    /**
     * 在给定的行中，将两个字符串分别居左和居右排版所得的字符串
     * @param txtleft 左侧字符串文本
     * @param txtright 右侧字符串文本
     * @return 已排版的字符串
     */
    public String makeAlignSideLeft(String txtleft, String txtright)
    {
        StringBuilder strRet = new StringBuilder("");
        try
        {
            // With width 32, "总计" (4 bytes) and "10.00" (5 bytes) leave 23 spaces between them.
            int numPr = (bytesOfLine - txtleft.getBytes(encodingType).length - txtright.getBytes(encodingType).length);
            if (numPr > 0)
            {
                strRet.append(txtright);
            }
            else{
                strRet.append("\n" + txtright);
            }
            while (numPr > 0)
            {
                strRet.insert(0, " ");
                numPr--;
            }
            strRet.insert(0, txtleft);
        }
        catch (Exception ex)
        {
            Log.e("makeAlignSideLeft", ex.getMessage());
        }
        return strRet.toString();
    }

    /**
     * 根据给出的字节，生成一行列表横线
     * @return ..
     */
    public String makeListLine()
    {
        StringBuilder strRet = new StringBuilder("");
        // One dash per byte of width, so the rule fills exactly one line.
        int numPr = bytesOfLine;
        while (numPr > 0)
        {
            strRet.insert(0, "-");
            numPr--;
        }
        return strRet.toString();
    }

    /**
     * 获取一定数量的空格字符串,如果超过了最大的打印字节，则最多只返回bytesOfLine 字节
     * @param numPr 字节数量
     * @return 打印空格字符串
     */
    public String GetSpaceWithNum(int numPr)
    {
        StringBuilder strRet = new StringBuilder("");
        // Capped at one line; zero or negative counts give an empty string.
        if (numPr > bytesOfLine)
        {
            numPr = bytesOfLine;
        }
        while (numPr > 0)
        {
            strRet.append(" ");
            numPr--;
        }
        return strRet.toString();
    }

    /**
     * 将实数格式化为两位小数的字符串
     * @param theValue 实数
     * @param cut 是否去掉末尾多余的0
     * @return ..
     */
    public String GetNumberString(double theValue, boolean cut) {
        DecimalFormat df = new DecimalFormat("###0.00");
        String strRet = df.format(theValue);
        // With cut, 12.50 becomes "12.5", 3.00 becomes "3", and 12.34 is unchanged; the value is
        // formatted again with the changed pattern.
        if (cut) {
            if (strRet.endsWith(".00")) {
                df.applyPattern("###0");
            } else if (strRet.endsWith("0")) {
                df.applyPattern("###0.0");
            }
        }
        return df.format(theValue);
    }

    /**
     * 字符串居右的显示
     * @param content 字符串
     * @return 打印的字符串
     */
    public String makeAlignRight(String content)
    {
        StringBuilder strRet = new StringBuilder(content);
        try
        {
            // Pads on the left up to bytesOfLine so the text ends at the edge of the line; wider
            // text is returned unchanged.
            int numP = bytesOfLine - content.getBytes(encodingType).length;
            while (numP > 0)
            {
                strRet.insert(0, " ");
                numP--;
            }
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return strRet.toString();

    }

    /**
     * 获取给定字符的一定数量
     * @param theStr 字符
     * @param numPr 数量
     * @return 新字符串
     */
    public String GetStringWithChar(String theStr, int numPr)
    {
        StringBuilder strRet = new StringBuilder("");
        // The loop runs numPr times, so numPr 3 gives 3 copies.
        while (numPr  > 0  )
        {
            strRet.append(theStr);
            numPr--;
        }
        return strRet.toString();
    }

    /**
     * 打印分两列的文本信息
     * @param strLeft 左边字符串
     * @param strRight 右边字符串
     * @return 是否打印成功
     */
    protected boolean Print2LeftString(String strLeft, String strRight) {
        SendLineText(make2AlignSideLeft(strLeft, strRight));
        return true;
    }

    /**
     * 将分两列的输出数据格式化
     * @param txtleft 左边列字符串
     * @param txtright 右边列字符串
     * @return 格式化后的字符串
     */
    protected String make2AlignSideLeft(String txtleft, String txtright) {
        StringBuilder strRet = new StringBuilder("");
        try {
            // The right column starts at bytesOfLine/2, so width 32 and "数量" (4 bytes) give 12
            // spaces. A left text that fills half the line or more gets no gap, and the right text
            // follows it directly.
            int numPr = ((bytesOfLine / 2) - txtleft.getBytes(encodingType).length);
            strRet.append(txtright);
            while (numPr > 0) {
                strRet.insert(0, " ");
                numPr--;
            }
            strRet.insert(0, txtleft);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return strRet.toString();
    }

    /**
     * 获取一定数量空格组成的字符串
     * @param count 数量
     * @return 新字符串
     */
    protected String getSpaceWithNum(int count)
    {
        StringBuilder strRet = new StringBuilder("");
        // Same cap as GetSpaceWithNum; the column code below relies on negative counts yielding
        // "".
        if (count > bytesOfLine)
        {
            count = bytesOfLine;
        }
        while (count > 0)
        {
            strRet.append(" ");
            count--;
        }
        return strRet.toString();
    }

    /**
     * 根据给出的列文本，左靠齐或中间或右靠齐等设置后的文本行信息
     * @param listItems 给出的列文本
     * @param listAlign 每列的对齐方式：L 左靠齐，C 居中，其他 右靠齐
     * @param nPxValue 给出每列需要的字节数，字节数不大于0的列将被跳过
     * @return 某一行的文本列表
     */
    protected String makeListItemGeneral(String[] listItems, String[] listAlign, int[] nPxValue) {
        StringBuilder strRet = new StringBuilder("");

        try {
            // The three arrays are read at the same index. If listAlign or nPxValue is shorter,
            // the read throws, and the catch below returns the columns built so far.
            for (int i = 0; i < listItems.length; i++) {
                String itemText = listItems[i];
                String customAlign = listAlign[i];
                int byteValue = nPxValue[i];
                if (byteValue <= 0) {
                    continue;
                }

                if (customAlign.equalsIgnoreCase("L")) {
                    int numP = byteValue - itemText.getBytes(encodingType).length;
                    // For a text that is too wide, characters are dropped from the end until its
                    // bytes fit: a 6-byte column and "苹果汁饮料" (10 bytes) keep "苹果汁". The rest of
                    // the column is then padded with spaces.
                    if (numP < 0) {
                        String strTmp = itemText;
                        int xNum = itemText.length();
                        while (xNum > 0) {
                            strTmp = itemText.substring(0, xNum);
                            int length = byteValue - strTmp.getBytes(encodingType).length;
                            if (length >= 0) {
                                break;
                            }
                            --xNum;
                        }
                        int strLength = strTmp.getBytes(encodingType).length;
                        strRet.append(strTmp);
                        strRet.append(getSpaceWithNum(byteValue - strLength));
                    } else {
                        strRet.append(itemText);
                        strRet.append(getSpaceWithNum(numP));
                    }
                } else if (customAlign.equalsIgnoreCase("C")) {
                    int tmpLength = itemText.getBytes(encodingType).length;
                    // The same number of spaces goes on each side; a 10-byte column and a 5-byte
                    // text give 2 spaces on each side.
                    int middleLength = (byteValue - tmpLength) / 2;
                    if (middleLength >= 0) {
                        strRet.append(getSpaceWithNum(middleLength));
                        strRet.append(itemText);
                        strRet.append(getSpaceWithNum(middleLength));
                        // An odd gap leaves one byte of the column, padded on the right.
                        if (byteValue > tmpLength + 2 * middleLength) {
                            strRet.append(" ");
                        }
                    } else {
                        // A text wider than the column is appended whole, and the negative count
                        // adds no spaces, so the row grows past the column.
                        strRet.append(itemText);
                        strRet.append(getSpaceWithNum(middleLength));
                    }
                } else {
                    // Any other align value right-aligns: spaces first, then the text. A text that
                    // is too wide gets no padding.
                    int numP = byteValue - itemText.getBytes(encodingType).length;
                    strRet.append(getSpaceWithNum(numP));
                    strRet.append(itemText);
                }
            }
        } catch (Exception ex) {
            // On any exception the partially built row is returned.
            ex.printStackTrace();
        }
        return strRet.toString();
    }

}
