/*
 * Shared system fonts, metrics derived from the small font, and static strings used for on-screen
 * text.
 */
import javax.microedition.lcdui.Font;

public final class FontPalette {
	
	public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	/**
	 * One pixel less than the small font's height.
	 */
	public static final int lineHeight = smallFont.getHeight() - 1;
	public static final int charWidth = smallFont.stringWidth("\u5bbd");
	private static final int baseline = smallFont.getBaselinePosition();
	/**
	 * The baseline offset minus half the line height. For example, a baseline of 13 and a
	 * lineHeight of 15 give 6, which BitmapFont.drawStringBaseline adds to y.
	 */
	public static final int textBaseline = baseline - (lineHeight >> 1);
	
	public static String spaceText = "  ";
	public static String[][] dialogLines = new String[][] { new String[] {""}, new String[] {""} };
	public static String quoteText = "手持方天画戟，脚蹬赤兔良驹。所犯无双之怒，谁人能挡！身备绝世神武，谁人不知？人中出吕布，马中出赤兔。或为功利，或为红颜。";
	
	
}
