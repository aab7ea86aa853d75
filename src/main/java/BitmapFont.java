import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {	
	private static Hashtable fontCache = new Hashtable();

	private Image image;
	
	//char size
	private int charHeight;
	private int spacing = 0;
	
	private short[] sourceX;
	private short[] sourceY;
	private short[] charWidths;
	private char rangeStart;
	private char rangeEnd;
	private char rangeLength;
	private char altStart = '\u0000';
	private char altEnd = '\u0000';
	private char altLength = '\u0000';
	private int spaceWidth = 0;
	private String extraChars;
	
	public static final BitmapFont load(String name) throws IOException {		
		BitmapFont ret = (BitmapFont)fontCache.get(name);
		if (ret == null) {
			ret = new BitmapFont(fontCache.getClass().getResourceAsStream("/"+name+".bfn"));
			fontCache.put(name, ret);
		}
		return ret;
	}
	
	private BitmapFont(InputStream resource) throws IOException {
		DataInputStream stream = new DataInputStream(resource);
		
		try {
			//read character height (unsigned byte)
			charHeight = stream.readUnsignedByte();
			
			//read maximum image width (unsigned byte)
			int maxWidth = stream.readUnsignedByte();
			int charCount = stream.readUnsignedByte();
			
			spaceWidth = stream.read();
			
			sourceX = new short[charCount];
			sourceY = new short[charCount];
			charWidths = new short[charCount];
			
			short x = 0;
			short y = 0;
			
			//read glyph widths and lay them out in rows of the image
			for (int i = 0; i < charCount; i++) {
				short width = (short)stream.readUnsignedByte();
				
				if (x + width > maxWidth) {
					x = 0;
					y += charHeight;
				}
				
				sourceX[i] = x;
				sourceY[i] = y;
				charWidths[i] = width;
				
				x += width;
			}
			
			//rangestart, rangeend
			String str = stream.readUTF();
			String str1 = stream.readUTF();
			rangeStart = str.charAt(0);
			rangeEnd = str.charAt(1);
			rangeLength = (char)(1+rangeEnd-rangeStart);
			if (str1 != null && !str1.equals("")) {
				altStart = str1.charAt(0);
				altEnd = str1.charAt(1);
				altLength = (char)(1+altEnd-altStart);
			}
			
			//extra chars
			extraChars = stream.readUTF();
			image = readImage(stream);
		} catch (EOFException eof) {
			eof.printStackTrace();
		} finally {
			stream.close();
			stream = null;
			System.gc();
		}
	}
	final static public Image readImage(final InputStream inStream) throws IOException {
		 DataInputStream in = new DataInputStream(inStream);

		 ByteArrayOutputStream baos = new ByteArrayOutputStream();
		 DataOutputStream out = new
		 DataOutputStream(baos);
		
		 // Write the 8-byte magic sequence
		 for (int n=0; n<8; n++)
		 {
		 out.write(in.read());
		 }
		
		 int length;
		 int chunkType;
			do {
		 length = in.readInt();
		 chunkType = in.readInt();
		 out.writeInt(length);
		 out.writeInt(chunkType);
		
		 // Read and copy len bytes plus the 4-byte CRC
		 for (int n=0; n<length; n++)
		 {
		 out.write(in.read());
		 }
		 out.writeInt(in.readInt());
			} while (chunkType != 0x49454E44);
			byte[] imageData = baos.toByteArray();
		 in = null;
		 out = null;
		 baos = null;
		
		 System.gc();
	 
			Image image = Image.createImage(imageData, 0, imageData.length);
		
		 return image;
	}

	public int drawChar(Graphics g, char ch, int x, int y) {
		if (ch == ' ') {
			return spaceWidth + spacing;
		}
		int index = glyphIndex(ch);
		if (index < 0) {
			return 0;
		}
		short width = charWidths[index];
		g.setClip(x, y, width, charHeight);
		
		short sx = sourceX[index];
		short sy = sourceY[index];

		g.drawImage(image, x-sx, y-sy, Graphics.TOP | Graphics.LEFT);

		return width + spacing;
	}
	private int glyphIndex(char c) {
		int index;
		if (c >= rangeStart && c <= rangeEnd) {
			return c - rangeStart;
		}
		else if (c >= altStart && c <= altEnd) {
			return rangeLength+(c-altStart);
		}
		else if ((index = extraChars.indexOf(c)) != -1) {
			return index+rangeLength+altLength;
		}
		return -1;
	}
	
	public void drawString(Graphics g, String str, int x, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		for (int i = 0; i < str.length(); i++) {
			x += drawChar(g, str.charAt(i), x, y);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	public void drawInt(Graphics g, int number, int x, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int digits = 0;
		int num = number;
		
		//how many digits?
		//check for negative
		if (num < 0 && glyphIndex('-') != -1)
			digits++;
		
		do {
			digits++;
			num /= 10;
		} while (num != 0);
		
		int mask = 1;
		int i = 0;
		while (i < digits-1) {
			mask *= 10;
			i++;
		}
		if (number < 0) {
			number = -number;
			if (glyphIndex('-') != -1) {
				mask /= 10;
				x += drawChar(g, '-', x, y);
				digits--;
			}
		}
		i = 0;
		while (i < digits) {
			int d = (number/mask)%10;
			mask /= 10;
			x += drawChar(g, (char)('0'+d), x, y);
			i++;
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	public int stringWidth(String str) {
		return measureRange(str, 0, str.length());
	}
	
	public int measureRange(String str, int start, int count) {
		int strLen = str.length();
		if (count <= 0 || start >= strLen)
			return 0;
		
		if (start < 0)
			start = 0;
		if (start+count > strLen)
			count = strLen-start;
		
		int width = 0;
		for (int i = start, n = start+count; i < n; i++) {
			width += charWidth(str.charAt(i));
		}
		
		if (count > 0) {
			width += (count-1)*spacing;
		}
		
		return width;
	}
	
	public int charWidth(char ch) {
		if (ch == ' ') {
			return spaceWidth;
		}
		int index = glyphIndex(ch);
		if (index < 0 || index >= charWidths.length)
			return 0;
		return charWidths[index];
	}

	public void setSpacing(int i) {
		spacing = i;
	}
}
