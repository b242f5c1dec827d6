/*
 * Loads a binary sprite description from a classpath resource into three int tables, and draws one
 * animation's region pieces from a shared image. The constructor reads everything at once through
 * DataInputStream, in a fixed order: a skipped header, the region table, the animation table, then
 * the sequence table. drawAnimation reads only regions and animations; sequences is filled but not
 * read in this class.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet {
	public int sequenceCount;
	// 帧头表
	public int[][] sequences;
	public int animationCount;
	// 动画表
	public int[][] animations;
	public int regionCount;
	// 版面区域表
	public int[][] regions;
	
	public SpriteSet(String filename){
		this.load(filename);
	}
	
	public final void load(String filename){
		InputStream stream;
		DataInputStream source;
		
		try {
			stream = this.getClass( ).getResourceAsStream(filename);
			source = new DataInputStream(stream);
			
			// One int and two bytes of header are read and dropped so that the region count comes
			// next.
			source.readInt();
			source.readByte();
			source.readByte();
			
			// 读版面区域表
			this.regionCount = source.readInt( );
			// Each region is four ints, which drawAnimation passes unchanged to
			// UiRenderer.drawClippedImage.
			this.regions = new int[this.regionCount][4];//分配N框		
			for(int k=0; k<this.regionCount; k++){
				this.regions[k][0] = source.readInt( );
				this.regions[k][1] = source.readInt( );
				this.regions[k][2] = source.readInt( );
				this.regions[k][3] = source.readInt( );
			}
			
			// 读取动画表
			this.animationCount = source.readInt( );
			this.animations = new int[this.animationCount][];
			
			for(int k=0; k<this.animationCount; k++){
				final int SZ_REGN = source.readInt( );
				final int SZ_CLIP = source.readInt( );
				final int SZ_MOVE = source.readInt( );
				
				int p=8;//index
												
				// A row is an 8-int header plus 4 ints per region entry, 4 per clip and 2 per
				// move. For example, 2 regions, 1 clip and 3 moves give 8+8+4+6 = 26 ints.
				int sz = (
								// 头部8整数
								8
								// 区域的ID*4整数
								+ SZ_REGN * 4
								// 以及一个切边的位置 * 4
								+ SZ_CLIP * 4
								// 一个移动 * 2
								+ SZ_MOVE * 2
				);//item[0]=总长度
				
				this.animations[k] = new int[sz];
				
				// 记录头部
				this.animations[k][0] = sz;
				this.animations[k][1] = SZ_REGN;
				this.animations[k][2] = SZ_CLIP;
				this.animations[k][3] = SZ_MOVE;
				this.animations[k][4] = source.readInt( );
				this.animations[k][5] = source.readInt( );
				this.animations[k][6] = source.readInt( );
				this.animations[k][7] = source.readInt( );
				
				// 构建区域块
				for(int l=0; l<SZ_REGN; l++){
					this.animations[k][p] = source.readInt( );// regnId
					this.animations[k][p+1] = source.readInt( );// offsetX		
					this.animations[k][p+2] = source.readInt( );// offsetY			
					this.animations[k][p+3] = source.readInt( );
					p += 4;
				}
				
				// 构建切片区域
				for(int l=0; l<SZ_CLIP; l++){
					this.animations[k][p] = source.readInt( );
					this.animations[k][p+1] = source.readInt( );
					this.animations[k][p+2] = source.readInt( );
					this.animations[k][p+3] = source.readInt( );
					p += 4;
				}
				
				// 构建移动区域
				for (int l = 0; l < SZ_MOVE; l++) {
					this.animations[k][p] = source.readInt( );
					this.animations[k][p+1] = source.readInt( );
					p += 2;
				}			
			}
			
			// 读帧头表
			this.sequenceCount = source.readInt( );
			this.sequences = new int[this.sequenceCount][];
			
			for(int k=0; k<this.sequenceCount; k++){
				int n = source.readInt( );
				byte type = source.readByte( );
				int sz;
				// Type 1 sequences store two ints per entry and other types one. Entries follow a
				// 4-int header of size, count, type and one int from the stream.
				if(type == 1){
					sz = 4 + n * 2;
				}else {
					sz = 4 + n;
				}
				
				this.sequences[k] = new int[sz];
				
				// 设置头部
				this.sequences[k][0] = sz;
				this.sequences[k][1] = n;
				this.sequences[k][2] = type;
				this.sequences[k][3] = source.readInt( );
				
				int p = 4;
				if(type == 1){
					for(int l=0; l<n; l++){
						this.sequences[k][p] = source.readInt( );
						this.sequences[k][p+1] = source.readInt( );
						p += 2;
					}
				}else{
					for(int l=0; l<n; l++){
						this.sequences[k][p] = source.readInt( );
						p++;
					}
				}
			}
			stream.close( );
			
			System.gc( );
		} catch(Exception e){
			e.printStackTrace( );
		}
	}
	
	/**
	 * Walks the animation's region entries from index 8 in steps of 4, drawing each region at
	 * (x,y) plus the entry's two offsets. The fourth int of each entry is not read here.
	 */
	public final void drawAnimation(Graphics g,Image img,int x,int y, int aniId){
		int n = this.animations[aniId][1];
		int c =8;
		//绘制图层
		for(int k=0; k<n; k++){
			//获取即将绘图的块ID
			int i = this.animations[aniId][0+c];			
			
			UiRenderer.drawClippedImage(g,img,x+this.animations[aniId][1+c],y+this.animations[aniId][2+c],this.regions[i][0],this.regions[i][1],this.regions[i][2],this.regions[i][3]);
			c=c+4;
		}
	}
	
} //SpriteSet
