/*
 * Loads classpath resources: UTF-8 text split into lines, PNG images, MIDI players and digit
 * grids. selectProfile sets the screen size and KeyMask key codes by device name.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * 运行时资源加载器：机型配置（屏幕尺寸、按键代码）、文本、图片、声音和地图
 */
public final class ResourceLoader {
    /** 屏幕宽度 */
    public int width;
    /** 屏幕高度 */
    public int height;

    /**
     * Returns null if reading throws an IOException.
     */
    public static String[] loadLines(String fileName) {
        String[] lines = null;
        try {
            final InputStream is = Class.class.getResourceAsStream(fileName);
            InputStreamReader in = new InputStreamReader(is, "UTF-8");
            StringBuffer sb = new StringBuffer();
            int lineFeeds = 0;
            int i;

            // carriage returns are dropped; line feeds are counted to size the line array
            while ((i = in.read()) != -1) {
                if (i != 13) {
                    sb.append((char) i);
                }
                if (i == 10) {
                    ++lineFeeds;
                }
            }
            in.close();

            // There is one more slot than line feeds, so a trailing newline yields a final empty
            // line. The text a, CR, LF, b, LF gives "a", "b" and "".
            lines = new String[lineFeeds + 1];
            String input = sb.toString();
            sb = new StringBuffer();
            char[] inputChars = input.toCharArray();
            i = 0;

            for (int x = 0; x < inputChars.length; ++x) {
                if (inputChars[x] == 10) {
                    lines[i++] = sb.toString();
                    sb = new StringBuffer();
                } else {
                    sb.append(inputChars[x]);
                }
            }

            lines[i] = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * 选择机型配置，设置屏幕尺寸和方向键、确认键、软键的按键代码
     *
     * @param profile 机型名称
     */
    public void selectProfile(String profile) {
        // Only this name is recognized; any other leaves width, height and the key codes
        // unchanged.
        if (profile.equals("nokia_240x320")) {
            width = 240;
            height = 320;
            KeyMask.keyCodeForBit1 = -1;
            KeyMask.keyCodeForBit2 = -2;
            KeyMask.keyCodeForBit4 = -3;
            KeyMask.keyCodeForBit8 = -4;
            KeyMask.keyCodeForBit16 = -5;
            KeyMask.keyCodeForBit32 = -6;
            KeyMask.keyCodeForBit64 = -7;
        }
    }

    /**
     * 加载文件夹中编号为0..n-1的图片
     */
    public static void loadImages(String folder, Image[] images) {
        for (int i = 0; i < images.length; i++) {
            // Slot i loads folder + i + ".png", so folder "/t" yields "/t0.png" onward. A failed
            // load leaves null in that slot.
            images[i] = loadImage(folder + i);
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path + ".png");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 加载MIDI声音到播放器的指定位置
     */
    public void loadSound(SoundPlayer player, String folder, int index) {
        try {
            // On failure the slot keeps its previous value.
            InputStream is = getClass().getResourceAsStream(folder + index + ".mid");
            player.players[index] = Manager.createPlayer(is, "audio/midi");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载地图：每行一个y，每个数字一个x
     */
    public int[][] loadGrid(String path) {
        // Cells not named by a digit stay 0.
        int[][] grid = new int[BoardGrid.columns][BoardGrid.rows];
        try {
            InputStream is = getClass().getResourceAsStream(path);
            int x = 0;
            int y = 0;
            int c;
            while ((c = is.read()) != -1) {
                // Reads bytes, not characters. Each line feed resets x and moves to the next row,
                // and digits fill columns left to right. Any other byte, such as a space or
                // carriage return, is skipped. The text 1, 2, LF, 3 gives grid[0][0] = 1,
                // grid[1][0] = 2 and grid[0][1] = 3.
                if (c == '\n') {
                    x = 0;
                    y++;
                } else if (c >= '0' && c <= '9') {
                    grid[x++][y] = c - '0';
                }
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return grid;
    }
}
