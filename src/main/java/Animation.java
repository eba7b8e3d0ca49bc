import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Animation implements Component {

	byte[] cells;
	short[] wideCells;
	byte[] frameData;
	Image sheet;

	int height;
	int width;

	int sequenceCount; // number of sequences
	int frameCount; // frames in the current sequence
	int sequence; // current sequence
	int frame; // current frame
	int format; // binary format

	int endFrame; // frame to show at end of sequence
	int lastFrame; // last frame in sequence
	int mode; // mode of operation (0 stop, 1 once, 2 loop, 3 reverse)
	int startFrame; // first frame to start at in sequence
	int step; // step between frames in sequence (e.g. 1 or -1)

	int delay; // between frames
	int repeats; // sequence runs left before stopping (0 = unlimited)
	long lastTime; // of last frame change
	boolean ended; // set when the frame left the sequence bounds
	Mover viewport; // position used for collision checks

	short[][] sequences;

	Animation() {
	}

	Animation(int id, int sheet) {
		load(GameState.loadImage(id), sheet);
	}

	Animation(Image i, int seqFile) {
		load(i, seqFile);
	}

	Animation(int id, int sheet, int[] tm) {
		load(GameState.loadImage(id, tm), sheet);
	}

	/*
	 * copies only the 'unchanging' data of an animation e.g. the sequences, cells but not the viewport or sequence state
	 */
	final Animation copy(Image i) {
		Animation a = new Animation();
		a.format = format;
		a.cells = cells;
		a.frameData = frameData;
		a.wideCells = wideCells;
		a.sequences = sequences;
		a.height = height;
		a.width = width;
		a.sequenceCount = sequenceCount;
		a.startFrame = 0;
		a.frameCount = sequences[0].length;
		a.lastFrame = a.frameCount - 1;
		a.endFrame = a.lastFrame;
		a.mode = 2;
		a.step = 1;
		a.viewport = new Mover();
		a.sheet = i;

		return a;
	}

	private void load(Image im, int sequence) {
		GameState engine = MySims.game;
		sheet = im;

		DataInputStream f = new DataInputStream(GameScreen.openResource(MySims.game.midlet.getClass(), "/" + sequence + ".bin"));

		try {
			format = f.readUnsignedByte();

			if (format == 2) {
				width = f.readShort();
				height = f.readShort(); // frame size

				sequenceCount = f.readUnsignedByte(); // number of sequences

				int sequenceCellCount = f.readShort(); // number of total cells in all sequences
				cells = new byte[sequenceCellCount * 4];

				int frameCount = f.readShort(); // number of total frames in sheet

				// Sheets no larger than 255 on both sides keep source rectangles in bytes; larger
				// ones use shorts. Exactly one of frameData and wideCells is non-null, and the
				// drawing and collision code branch on that.
				if (im.getWidth() <= 255 && im.getHeight() <= 255)
					frameData = new byte[frameCount * 4];
				else
					wideCells = new short[frameCount * 4];

				sequences = new short[sequenceCount][];

				int offsetPos = 0;
				int framePos = 0;
				int sourcePos = 0;

				for (int seq = 0; seq < sequenceCount; ++seq) {
					engine.loadingStep();

					int length = f.readUnsignedByte(); // length of sequence
					sequences[seq] = new short[length];

					for (int i = 0; i < length; ++i) {
						int cellCount = f.readUnsignedByte(); // number of cells in a frame

						// Packs a frame into 16 bits: cell-array index divided by 4 in the low 12
						// bits, cell count in the top 4. A frame at cells offset 40 with 3 cells
						// gives (10 | 3<<12) = 0x300A; a count above 15 or an offset index above
						// 4095 does not fit.
						sequences[seq][i] = (short) ((offsetPos / 4) | (cellCount << 12)); // 12 bits for offset, 4 bits for cells

						for (int cell = 0; cell < cellCount; ++cell) {
							int flags = f.readUnsignedByte(); // flipping in the low bits, 0x80 = reuse an earlier frame

							cells[offsetPos + 0] = (byte) f.readUnsignedShort(); // x
							cells[offsetPos + 1] = (byte) f.readUnsignedShort(); // y
							cells[offsetPos + 2] = (byte) (flags & 7); // flipping

							// frame from sheet, or replacement

							if ((flags & 0x80) != 0x80) {
								if (frameData != null) {
									frameData[framePos + 0] = (byte) f.readUnsignedShort();
									frameData[framePos + 1] = (byte) f.readUnsignedShort();
									frameData[framePos + 2] = (byte) f.readUnsignedByte();
									frameData[framePos + 3] = (byte) f.readUnsignedByte();
								} else {
									wideCells[framePos + 0] = (short) f.readUnsignedShort();
									wideCells[framePos + 1] = (short) f.readUnsignedShort();
									wideCells[framePos + 2] = (short) f.readUnsignedByte();
									wideCells[framePos + 3] = (short) f.readUnsignedByte();
								}

								// The source index is stored in one byte, so entries past 127 read
								// back negative where not passed through unsigned.
								cells[offsetPos + 3] = (byte) sourcePos;
								sourcePos += 1;
								framePos += 4;
							} else { // lookup frame
								int replaceFrame = f.readUnsignedShort(); // replacement frame
								// A reused cell copies the source index stored for an earlier
								// cell, so replaceFrame indexes cells (groups of 4), not the
								// frameData table.
								cells[offsetPos + 3] = cells[replaceFrame * 4 + 3];
							}

							offsetPos += 4;
						}
					}
				}

				// The starting sequence is 0, so its length becomes the active frame count.
				this.frameCount = sequences[0].length;
			}

			// Runs for every format, so an unrecognised format still gets loop mode and a viewport
			// but no sequences.
			startFrame = 0;
			lastFrame = frameCount - 1;
			endFrame = lastFrame;

			mode = 2;
			step = 1;
			viewport = new Mover();

		} catch (Exception e) {
			System.out.println("Animation " + sequence + " " + e);
		}
	}

	/*
	 * for non-pixel perfect collision detection against rectangle
	 */

	final boolean collides(int x, int y, int w, int h, int maxCell) {
		if (format == 2) {
			int ox = viewport.x;
			int oy = viewport.y;

			// Coordinates are fixed point with 8 fractional bits, so pixel sizes are shifted left
			// by 8 before comparing.
			if (x + w >= ox && x <= ox + (width << 8) && y + h >= oy
					&& y <= oy + (height << 8)) {
				// Widens the signed short to its unsigned 16-bit value so the cell count in the
				// top bits comes out non-negative.
				int framePos = sequences[sequence][frame] < 0 ? 65536
						+ sequences[sequence][frame] : 0xffff & sequences[sequence][frame];
				int cells;

				// A negative maxCell tests every cell of the frame; otherwise only the first
				// maxCell cells.
				if (maxCell < 0)
					cells = (0xf000 & framePos) >> 12;
				else
					cells = maxCell;

				int cell = (0xfff & framePos) * 4;
				for (int c = 0; c < cells; ++c) {
					int pos = cell + c * 4;

					int cellW;
					int cellH;

					int foffset = unsigned(this.cells[pos + 3]) * 4;
					if (frameData != null) {
						cellW = unsigned(frameData[foffset + 2]) << 8;
						cellH = unsigned(frameData[foffset + 3]) << 8;
					} else {
						cellW = wideCells[foffset + 2] << 8;
						cellH = wideCells[foffset + 3] << 8;
					}

					// Transforms 4 to 7 swap the axes, so width and height are exchanged.
					if (this.cells[pos + 2] >= 4 && this.cells[pos + 2] <= 7) {
						int tmp = cellW;
						cellW = cellH;
						cellH = tmp;
					}

					int cellx = ox + (unsigned(this.cells[pos + 0]) << 8);
					int celly = oy + (unsigned(this.cells[pos + 1]) << 8);

					if (x + w >= cellx && x <= cellx + cellW && y + h >= celly
							&& y <= celly + cellH)
						return true;
				}
			}
		}

		return false;
	}

	final void setSequence(int seq) {
		sequence = seq;
		frameCount = sequences[sequence].length;
		startFrame = 0;
		lastFrame = frameCount - 1;
		endFrame = lastFrame;
		frame = 0;
		ended = false;
	}

	final void update(long currentTime) {
		// With a delay, the frame advances only once more than delay milliseconds have passed
		// since the last change.
		if (delay > 0) {
			if (currentTime - lastTime > delay)
				lastTime = currentTime;
			else
				return; // retain current state
		}

		ended = false;

		if (mode != 0)
			frame += step;

		if (frame < startFrame || frame > lastFrame) {
			ended = true;

			switch (mode) {
			case 0:
				break;

			case 1:
				frame = endFrame;
				break;

			case 2:
				frame = startFrame;
				break;

			case 3:
				step = -step;
				// After reversing, stepping twice moves back past the overshoot, e.g. frame 6 with
				// last 5 and step 1 becomes 4; the clamps cover one-frame sequences.
				frame += step << 1; // (step * 2)
				frame = Math.max(frame, startFrame);
				frame = Math.min(frame, lastFrame);
				break;
			}

			// repeats counts boundary hits; reaching zero stops on endFrame, while 0 at the start
			// never stops.
			if (repeats > 0)
				if (--repeats <= 0) {
					mode = 0;
					frame = endFrame;
				}
		}
	}

	/*
	 * flags control anchoring: 1 / 8 centre or right-align horizontally, 2 / 0x20 centre or bottom-align vertically
	 */

	final void draw(Graphics g, int cx, int cy, int frameIndex, int sequenceIndex, int flags) {
		if (frameIndex < 0 || sequenceIndex < 0)
			return;

		if (format == 2) {
			int framePos = sequences[sequenceIndex][frameIndex] < 0 ? 65536
					+ sequences[sequenceIndex][frameIndex] : 0xffff & sequences[sequenceIndex][frameIndex];

			int cells = (0xf000 & framePos) >> 12;
			int fs = (0xfff & framePos) * 4;

			for (int c = 0; c < cells; ++c) {
				int pos = fs + c * 4;

				int sw;
				int sh;
				int sx;
				int sy;

				int foffset = unsigned(this.cells[pos + 3]) * 4;
				if (frameData != null) {
					sw = unsigned(frameData[foffset + 2]);
					sh = unsigned(frameData[foffset + 3]);
				} else {
					sw = wideCells[foffset + 2];
					sh = wideCells[foffset + 3];
				}

				// Cells with an empty source rectangle are skipped, since drawRegion rejects zero
				// size.
				if (sw == 0 || sh == 0)
					continue;

				int x = cx + unsigned(this.cells[pos + 0]);
				int y = cy + unsigned(this.cells[pos + 1]);

				if ((flags & 1) != 0)
					x -= width >> 1;
				else if ((flags & 8) != 0)
					x -= width - 1;

				if ((flags & 2) != 0)
					y -= height >> 1;
				else if ((flags & 0x20) != 0)
					y -= height - 1;

				if (frameData != null) {
					sx = unsigned(frameData[foffset]);
					sy = unsigned(frameData[foffset + 1]);
				} else {
					sx = wideCells[foffset];
					sy = wideCells[foffset + 1];
				}

				g.drawRegion(sheet, sx, sy, sw, sh, this.cells[pos + 2], x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private static int unsigned(byte b) {
		if (b < 0)
			return 256 + b;

		return b;
	}
}
