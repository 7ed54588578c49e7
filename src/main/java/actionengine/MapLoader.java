/*
 * Builds a Sprite2 from a sprite data file loaded through RenderUtil's static buffers. The file
 * extension chooses the loader; the records become region rows and SpriteTable entries, each
 * frame's 7-byte parts become sprite parts with running indices, dat and pak files also supply
 * sequences, and the file's rects or a fixed list become boxes. The sprite's origin is also
 * written back into GameScreen's npc or object table.
 */
package actionengine;

import app.viewport.RenderUtil;
import app.viewport.Sprite2;
import app.viewport.SpriteTable;

public final class MapLoader
{
	/**
	 * Replaced on every loadMap call, so it holds the last file's records: four combined shorts,
	 * then the record's first byte.
	 */
	public static int[][] regionTable;
	/**
	 * Five boxes of four values, used instead of the file's rects for any path containing npc4;
	 * capacity there is rects.length + 10.
	 */
	static int []npc4Boxes= new int []{    	-14,  -70,  27,  58,

	                                        -17,  -10,  34,  10,

	                                          1,  -46,  30,  17,

	                                         27,  -29,  29,  15,

	                                         57,  -13,  37,  17};

	public final static Sprite2 loadMap(
	    String filePath,
	    String imageName,
	    int offsetX,
	    int offsetY,
	    int npcIndex,
	    String typeId,
	    String variantId )
	{
		int fileType = 0;
		int transform = 0;

		// The extension is the last three characters: dat, pak, or anything else. A path under
		// three characters throws.
		if (filePath.substring( filePath.length() - 3, filePath.length() ).equals( "dat" ))
		{
			fileType = 0;
		}
		else if (filePath.substring( filePath.length() - 3, filePath.length() ).equals( "pak" ))
		{
			fileType = 1;
		}
		else
		{
			fileType = 2;
		}

		if (fileType == 0)
		{
			RenderUtil.loadVersionedDataFile( "/res/" + filePath );
		}
		else if (fileType == 1)
		{
			RenderUtil.loadDataFileNoRects( "/res/" + filePath );
		}
		else
		{
			RenderUtil.loadDataFile( "/res/" + filePath );
		}

		SpriteTable sr = null;
		// Records are 9 bytes each; a trailing partial record is ignored.
		int recordCount = RenderUtil.records.length / 9;
		regionTable = new int[recordCount][5];
		sr = new SpriteTable( recordCount );

		// load record
		for (int i = 0; i < recordCount; i++)
		{
			regionTable[i][0] = RenderUtil.bytesToShortWithHigh( RenderUtil.records[(i * 9) + 1], RenderUtil.records[(i * 9) + 2] );
			regionTable[i][1] = RenderUtil.bytesToShortWithHigh( RenderUtil.records[(i * 9) + 3], RenderUtil.records[(i * 9) + 4] );
			regionTable[i][2] = RenderUtil.bytesToShortWithHigh( RenderUtil.records[(i * 9) + 5], RenderUtil.records[(i * 9) + 6] );
			regionTable[i][3] = RenderUtil.bytesToShortWithHigh( RenderUtil.records[(i * 9) + 7], RenderUtil.records[(i * 9) + 8] );
			regionTable[i][4] = RenderUtil.records[(i * 9) + 0];
		}

		for (int i = 0; i < recordCount; i++)
		{
			sr.addSprite( regionTable[i][0], regionTable[i][1], regionTable[i][2], regionTable[i][3], regionTable[i][4] );
		}

		// calculate parts
		short parts = 0;

		// Totals floor(length / 7) over all frames, e.g. frames of 21 and 14 bytes give 5 parts,
		// the capacity passed to Sprite2.
		for (int i = 0; i < RenderUtil.frames.length; i++)
		{
			for (int j = 0; j < RenderUtil.frames[i].length / 7; j++)
			{
				parts++;
			}
		}

		// load map
		Sprite2 spr = null;

		if (filePath.indexOf( "npc4" ) == -1)
		{
			spr = new Sprite2( sr, 10, parts, RenderUtil.rects.length + 3 ); // The last
			                                   // parameter is
			                                   // the count
			                                   // of boxes
		}
		else
		{
			spr = new Sprite2( sr, 10, parts, RenderUtil.rects.length + 10 );
		}

		short offset = 0;

		for (int i = 0; i < RenderUtil.frames.length; i++)
		{
			// Part ids run on across frames: with 3 and 2 parts, frame 0 gets 0, 1, 2 and frame 1
			// gets 3, 4.
			short[] partIndices = new short[RenderUtil.frames[i].length / 7];

			for (int j = 0; j < RenderUtil.frames[i].length / 7; j++)
			{
				spr.addPart(
				    RenderUtil.bytesToShortWithHigh( RenderUtil.frames[i][(j * 7) + 2], RenderUtil.frames[i][(j * 7) + 3] ),
				    RenderUtil.bytesToShortWithHigh( RenderUtil.frames[i][(j * 7) + 4], RenderUtil.frames[i][(j * 7) + 5] ),
				    RenderUtil.bytesToShortWithHigh( RenderUtil.frames[i][j * 7], RenderUtil.frames[i][(j * 7) + 1] ),
				    RenderUtil.frames[i][(j * 7) + 6] );
				partIndices[j] = offset;
				offset++;
			}

			spr.setPartIndices( i, partIndices );
		}

		int seqCount = 0;

		// Only these two loaders are used with sequenceData; each byte pair becomes one short, the
		// first sequence replacing slot 0 and the rest appended.
		if ((fileType == 0) || (fileType == 1))
		{
			seqCount = RenderUtil.sequenceData.length;

			for (int i = 0; i < seqCount; i++)
			{
				short[] seq = new short[RenderUtil.sequenceData[i].length / 2];

				for (int j = 0; j < RenderUtil.sequenceData[i].length; j += 2)
				{
					seq[j / 2] = (short)RenderUtil.bytesToShort( RenderUtil.sequenceData[i][j], RenderUtil.sequenceData[i][j + 1] );
				}

				if (i == 0)
				{
					spr.setSequenceAt( i, seq );
				}
				else
				{
					spr.addSequence( seq );
				}
			}
		}

		spr.actionFrame = new int[4];
		spr.action = new int[4];
		spr.info = new int[4];
		spr.frameIds = new int[2];
		spr.setPosition( RenderUtil.originX + offsetX, RenderUtil.originY + offsetY );
		System.out.println( "x^^^^^^^^^^^^^^^^^^^^=" + offsetX + ":" + offsetY );
		spr.info[0] = npcIndex;

		// Index 5 marks a sprite that does not move.
		if (spr.info[0] == 5)
		{
			spr.movable = false;
		}

		// typeId and variantId must be decimal strings, or parseInt throws.
		spr.info[1] = Integer.parseInt( typeId );

		// dat sprites record their origin in the npc table row after npcIndex; other non-pak files
		// with a nonnegative index use objectTable row npcIndex.
		if (fileType == 0)
		{
			GameScreen.npcTable[npcIndex + 1][6] = String.valueOf( RenderUtil.originX );
			GameScreen.npcTable[npcIndex + 1][7] = String.valueOf( RenderUtil.originY );
		}

		if ((fileType == 2) && (npcIndex >= 0))
		{
			System.out.println( "npcId=" + npcIndex );
			GameScreen.objectTable[npcIndex][4] = String.valueOf( RenderUtil.originX );
			GameScreen.objectTable[npcIndex][5] = String.valueOf( RenderUtil.originY );
		}

		if ((spr.info[1] == 3) || (spr.info[1] == 4))
		{
			spr.visible = false;
		}

		spr.info[2] = Integer.parseInt( variantId );

		// Type 2 gets a single 1x1 box and skips the file's rects.
		if (typeId.equals( "2" ))
		{
			spr.addBox( 1, 0, 0, 1, 1 );

			return spr;
		}

		if (filePath.indexOf( "npc4" ) == -1)
		{
			for (int i = 0; i < RenderUtil.rects.length; i++)
			{
				spr.addBox( 1, RenderUtil.rects[i][0], RenderUtil.rects[i][1], RenderUtil.rects[i][2], RenderUtil.rects[i][3] );
			}
		}
		else
		{
			for (int i = 0; i < npc4Boxes.length / 4; i++)
			{
				spr.addBox( 1, npc4Boxes[i * 4], npc4Boxes[1 + (i * 4)], npc4Boxes[2 + (i * 4)], npc4Boxes[3 + (i * 4)] );
			}
		}

		return spr;
	}
}
