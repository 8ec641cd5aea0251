/*
 * Reads a version-1 binary sprite resource into parallel arrays. Images are the bitmaps; modules
 * are rectangles within them; fmodules place modules with offsets and flip bits; frames list
 * fmodules; aframes time frames; animations list aframes. Each section is read only if its bit in
 * flags is set, and bits in formatFlags choose 16-bit or 8-bit fields. Sections are read in one
 * fixed order that the file must follow. Images are decoded afterwards from the resources that
 * follow resourceId.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteManager {

	public String basePath = "/";

	public String pakName = "";

	public int flags = 0;

	public int formatFlags = 0;

	public short imageCount = 0;

	public byte[] imageIds = null;

	public String[] imageNames = null;

	/**
	 * 2 means not yet loaded, 1 loaded; restoreImages also accepts 3 when asked to restore.
	 */
	public byte[] imageStates = null;

	public Image[] images;

	public boolean loaded = false;

	public int moduleCount = 0;

	public byte[] moduleImages = null;

	public short[] srcX = null;

	public short[] srcY = null;

	public short[] srcWidth = null;

	public short[] srcHeight = null;

	public int fmoduleCount = 0;

	public short[] moduleIndex = null;

	public short[] offsetX = null;

	public short[] offsetY = null;

	public byte[] fmoduleFlags = null;

	public int frameCount = 0;

	public short[] frameX = null;

	public short[] frameY = null;

	public short[] frameWidth = null;

	public short[] frameHeight = null;

	public byte[] frameFlags = null;

	public short[][] frameBoxes = null;

	public short[][] frameModules = null;

	public int aframeCount = 0;

	public short[] aframeDx = null;

	public short[] aframeDy = null;

	public byte[] aframeFlags = null;

	public short[] aframeDurations = null;

	public short[] aframeIndices = null;

	public int animCount = 0;

	public short[][] animSequences = null;

	public byte[] animFlags = null;

	public int resourceId = -1;

	public SpriteManager() {
		loaded = false;
		basePath = "/";
	}

	public final void load(int resourceId, boolean restore) {
		this.resourceId = resourceId;
		InputStream in = ResourceFile.openStream(resourceId);
		ResourceFile.unload(resourceId);
		byte version = ResourceFile.readByte(in);
		// On any other version the stream is closed and loaded stays false, so every section array
		// is left null.
		if (version != 1) {
			System.err.println("CSpriteManager::load() -> wrong file version\n" +
			        "Accepts version 1 but version is:" + version);
			try {
				in.close();
			} catch (Exception e) {
				RacingGame.log("could not close InputStream");
			}
			return;
		}
		flags = ResourceFile.readShort(in);
		formatFlags = ResourceFile.readShort(in);
		// Image section (0x0001): an unsigned count byte, then one id byte per image. The low two
		// bits of each id choose how restoreImages loads it.
		if ((flags & 0x0001) != 0) {
			imageCount = (short) ResourceFile.readUnsignedByte(in);
			System.err.println("img no=" + imageCount);
			int i;
			imageIds = new byte[imageCount];
			imageStates = new byte[imageCount];
			images = new Image[imageCount];

			for (i = 0; i < imageCount; i++) {
				imageIds[i] = (byte)ResourceFile.readUnsignedByte(in);
				imageStates[i] = 2;
			}
		}
		int i;
		if ((flags & 0x0002) != 0) {
			moduleCount = ResourceFile.readShort(in);
			System.err.println("modules=" + moduleCount);
			srcX = new short[moduleCount];
			srcY = new short[moduleCount];
			srcWidth = new short[moduleCount];
			srcHeight = new short[moduleCount];
			if ((flags & 0x0040) != 0) {
				moduleImages = new byte[moduleCount];
			}
			for (i = 0; i < moduleCount; i++) {
				if ((flags & 0x0040) != 0) {
					moduleImages[i] = (byte)ResourceFile.readUnsignedByte(in);
				}
				// formatFlags 0x0001 picks 16-bit rectangles; otherwise each value is an unsigned
				// byte, 0..255.
				if ((formatFlags & 0x0001) != 0) {
					srcX[i] = ResourceFile.readShort(in);
					srcY[i] = ResourceFile.readShort(in);
					srcWidth[i] = ResourceFile.readShort(in);
					srcHeight[i] = ResourceFile.readShort(in);
				} else {
					srcX[i] = (short)ResourceFile.readUnsignedByte(in);
					srcY[i] = (short)ResourceFile.readUnsignedByte(in);
					srcWidth[i] = (short)ResourceFile.readUnsignedByte(in);
					srcHeight[i] = (short)ResourceFile.readUnsignedByte(in);
				}
			}
		}
		RacingGame.log("loading Fmodules");
		if ((flags & 0x0004) != 0) {
			fmoduleCount = ResourceFile.readShort(in);
			System.err.println("fmodules=" + fmoduleCount);
			moduleIndex = new short[fmoduleCount];
			offsetX = new short[fmoduleCount];
			offsetY = new short[fmoduleCount];
			if ((flags & 0x0080) != 0) {
				fmoduleFlags = new byte[fmoduleCount];
			}
			for (i = 0; i < fmoduleCount; i++) {
				// Module indices are 16-bit under formatFlags 0x0002. Offsets are 16-bit under
				// 0x0004, else signed bytes, -128..127, so parts can sit left of or above the
				// origin.
				if ((formatFlags & 0x0002) != 0) {
					moduleIndex[i] = ResourceFile.readShort(in);
				} else {
					moduleIndex[i] = (short)ResourceFile.readUnsignedByte(in);
				}
				if ((formatFlags & 0x0004) != 0) {
					offsetX[i] = ResourceFile.readShort(in);
					offsetY[i] = ResourceFile.readShort(in);
				} else {
					offsetX[i] = (short)ResourceFile.readByte(in);
					offsetY[i] = (short)ResourceFile.readByte(in);
				}
				if ((flags & 0x0080) != 0) {
					fmoduleFlags[i] = ResourceFile.readByte(in);
				}
			}
		}
		RacingGame.log("loading frames");
		// Frames hold bounds under 0x0100, and a flag byte with boxes under 0x0200. Each box adds
		// two values, so boxCount 3 gives an array of 6.
		if ((flags & 0x0008) != 0) {
			frameCount = ResourceFile.readShort(in);
			frameModules = new short[frameCount][];
			if ((flags & 0x0100) != 0) {
				frameX = new short[frameCount];
				frameY = new short[frameCount];
				frameWidth = new short[frameCount];
				frameHeight = new short[frameCount];
			}
			if ((flags & 0x0200) != 0) {
				frameFlags = new byte[frameCount];
				frameBoxes = new short[frameCount][];
			}
			for (i = 0; i < frameCount; i++) {
				if ((flags & 0x0100) != 0) {
					if ((formatFlags & 0x0008) != 0) {
						frameX[i] = ResourceFile.readShort(in);
						frameY[i] = ResourceFile.readShort(in);
						frameWidth[i] = ResourceFile.readShort(in);
						frameHeight[i] = ResourceFile.readShort(in);
					} else {
						frameX[i] = (short)ResourceFile.readByte(in);
						frameY[i] = (short)ResourceFile.readByte(in);
						frameWidth[i] = (short)ResourceFile.readUnsignedByte(in);
						frameHeight[i] = (short)ResourceFile.readUnsignedByte(in);
					}
				}
				if ((flags & 0x0200) != 0) {
					// The count is stored as 16 bits but only its low byte is kept.
					byte boxCount = (byte) ResourceFile.readShort(in);
					frameBoxes[i] = new short[boxCount * 2];
					frameFlags[i] = ResourceFile.readByte(in);
					for (int j = 0; j < boxCount; j++) {
						if ((formatFlags & 0x0010) != 0) {
							frameBoxes[i][j * 2] = ResourceFile.readShort(in);
							frameBoxes[i][j * 2 + 1] = ResourceFile.readShort(in);
						} else {
							frameBoxes[i][j * 2] = (short)ResourceFile.readByte(in);
							frameBoxes[i][j * 2 + 1] = (short)ResourceFile.readByte(in);
						}
					}
				}
				// A frame holds at most 255 fmodules, since the count is an unsigned byte.
				short modCount = (short) ResourceFile.readUnsignedByte(in);
				frameModules[i] = new short[modCount];
				for (int j = 0; j < modCount; j++) {
					if ((formatFlags & 0x0020) != 0) {
						frameModules[i][j] = ResourceFile.readShort(in);
					} else {
						frameModules[i][j] = (short)ResourceFile.readUnsignedByte(in);
					}
				}
			}
		}
		RacingGame.log("loading aframes");
		// Aframes may hold offsets (0x0400), a flag byte (0x0800) and a duration (0x1000). The
		// frame index is always present, and 16-bit only under formatFlags 0x0080.
		if ((flags & 0x0010) != 0) {
			aframeCount = ResourceFile.readShort(in);
			aframeIndices = new short[aframeCount];

			if ((flags & 0x0400) != 0) {
				aframeDx = new short[aframeCount];
				aframeDy = new short[aframeCount];
			}

			if ((flags & 0x0800) != 0) {
				aframeFlags = new byte[aframeCount];
			}

			if ((flags & 0x1000) != 0) {
				aframeDurations = new short[aframeCount];
			}

			for (i = 0; i < aframeCount; i++) {
				if ((flags & 0x0400) != 0) {
					if ((formatFlags & 0x0040) != 0) {
						aframeDx[i] = ResourceFile.readShort(in);
						aframeDy[i] = ResourceFile.readShort(in);
					} else {
						aframeDx[i] = (short)ResourceFile.readByte(in);
						aframeDy[i] = (short)ResourceFile.readByte(in);
					}
				}
				if ((flags & 0x0800) != 0) {
					aframeFlags[i] = ResourceFile.readByte(in);
				}
				if ((flags & 0x1000) != 0) {
					// The duration is an unsigned byte, 0..255 ticks, which SpriteActor.advance
					// counts down.
					aframeDurations[i] = (short) ResourceFile.readUnsignedByte(in);
				}
				if ((formatFlags & 0x0080) != 0) {
					aframeIndices[i] = ResourceFile.readShort(in);
				} else {
					aframeIndices[i] = (short) ResourceFile.readUnsignedByte(in);
				}
			}
		}
		RacingGame.log("loading animations");
		if ((flags & 0x0020) != 0) {
			animCount = ResourceFile.readShort(in);
			System.err.println("anim count=" + animCount);
			animSequences = new short[animCount][];
			animFlags = new byte[animCount];

			for (i = 0; i < animCount; i++) {
				// Bit 0x01 of the flag byte makes SpriteActor loop the sequence instead of
				// stopping on its last step.
				animFlags[i] = ResourceFile.readByte(in);
				short seqLength = (short) ResourceFile.readUnsignedByte(in);
				animSequences[i] = new short[seqLength];
				for (int j = 0; j < seqLength; j++) {
					if ((formatFlags & 0x0100) != 0) {
						animSequences[i][j] = ResourceFile.readShort(in);
					} else {
						animSequences[i][j] = (short) ResourceFile.readUnsignedByte(in);
					}
				}
			}
		}
		try {
			in.close();
		} catch (Exception e) {
			RacingGame.log("could not close InputStream");
		}
		// Set only after every section is read; restoreImages tests it to choose where images come
		// from.
		loaded = true;
		if (restore) {
			restoreImages(true, true);
		}
	}

	/**
	 * needs loads images in state 2, and restores reloads those in state 3. The result counts the
	 * images marked loaded.
	 */
	private int restoreImages(boolean needs, boolean restores) {
		int restoredImages = 0;
		System.err.println("image number=" + imageCount);
		for (int i = 0; i < imageCount; i++) {
			if ((imageStates[i] == 2 && needs)
			        || (imageStates[i] == 3 && restores)) {
				try {
					if (loaded) {
						byte type = 0;
						// Only type 0 is decoded. Other types still get state 1 and are counted,
						// but images[i] keeps its old value.
						type = (byte) (imageIds[i] & 0x03);
						switch (type) {
							case 0:
								// Image i comes from resource resourceId+1+i: with resourceId 10,
								// image 0 is resource 11.
								images[i] = Image
								        .createImage(
								            ResourceFile.getBytes(resourceId + 1 + i),
								            0,
								            ResourceFile.getBytes(resourceId + 1 + i).length);
								ResourceFile.unload(resourceId + 1 + i);
								break;
						}
					} else {
						images[i] = ResourceFile
						        .loadImage(
						            this.getClass().getResourceAsStream(basePath + pakName + ".pak"),
						            i,
						            0);
					}
					// An image that fails keeps its state and is not counted; the error is only
					// logged.
					imageStates[i] = 1;
					restoredImages++;
				} catch (Exception e) {
					RacingGame.log("restore device objects failed!\nCould not load "
					        + (imageNames != null ? imageNames[i] : "image " + i) + "\n" + e.toString());
				}
			}
		}
		System.gc();
		return restoredImages;
	}
}
