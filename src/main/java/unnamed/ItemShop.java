/*
 * Drives one menu screen that works in five modes. Modes 0 to 2 sell the fixed stock in itemLists,
 * mode 3 lets the player sell from game.bag, and mode 4 upgrades the equipment of heroes[0] or
 * heroes[1] using material items taken from the bag. The constructor fixes the mode, the
 * selectable index range and the images. After that, update handles keys and render draws, and
 * both dispatch on mode. The fields selected, tab, confirming and count are shared between the
 * update and render halves, while gold, bag contents and hero equipment are changed in place on
 * the shared GameCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemShop {
	/**
	 * Frames for the current mode. In modes 0 to 3, index 0 is the window and index 1 the quantity
	 * dialog. Mode 4 holds six images, and indices 4 and 5 are chosen by tab.
	 */
	private Image[] images;

	//0-2=商店 3=背包 4=强化
	public int mode;
	//item id set
	public byte[] items;
	/**
	 * Quantity in the shop and sell dialogs, kept within 1 to the current maximum and reset to 1
	 * after each deal. In mode 4 it is instead a countdown of update calls for the upgrade
	 * animation, with 0 meaning idle.
	 */
	private int count=1;
	private Image[] itemImages;
	//index 
	private int minIndex, maxIndex;
	/**
	 * Row offset from minIndex in list modes. In mode 4 it is the chosen equipment slot, or -1
	 * when there is none.
	 */
	private int selected;
	/**
	 * In list modes this is the first visible row of a three-row window. In mode 4 it picks the
	 * hero, heroes[0] or heroes[1].
	 */
	private int tab;
	/**
	 * While true, update only steers the open dialog and then clears keys, so list navigation is
	 * frozen.
	 */
	private boolean confirming;
	
	public GameCanvas game;
	public Hero[] heroes;
	// 数字绘制
	public DamageNumber stats=new DamageNumber();
	
	// 强化所需材料
	public static int[][] materialIds={
		{39},
		{39,40},
		{39,40,41},
		{39,40,41,42},
		{39,40,41,42,44},
		
		{39},{39,40},{39,40,41},{39,40,41,42},{39,40,41,42,45},
		{39},{39,40},{39,40,41},
		{42},{42,43},{42,43,44},{42,43,44,45},
		{39},{39,40},{39,40,41},
		{43},{42,43},{42,43,45},{42,43,44,45}
	};
	
	// 消耗数量
	public static int[][] materialCounts={
		{1},
		{2,1},
		{5,2,1},
		{5,5,3,1},
		{5,5,5,2,1},
		
		{1},{2,1},{5,2,1},{5,5,3,1},{5,5,5,2,1},
		{1},{2,1},{3,2,1},
		{1},{1,1},{1,1,1},{1,1,1,1},
		{1},{2,1},{3,2,1},
		{1},{1,1},{1,1,1},{1,1,1,1}
	};
	
	/**
	 * Stock for the three shop modes, indexed by mode 0 to 2. The constructor aliases the row as
	 * items, and each id also indexes GameData.itemInfo and itemImages.
	 */
	public static byte[][] itemLists={
		{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23},
		{24,25,26,27,28,29,30,32,33,34,35,36,37},
		{39,40,41,42,43,44,45}
	};
	
	/**
	 * Mode 3 reads the bag size only here, so an empty bag gives maxIndex -1. Mode 4 sets count to
	 * 0 because there count is the upgrade countdown; left at its default 1, the first
	 * updateEnhance call would tick it to 0 and apply an upgrade. Mode 4 starts on heroes[0]
	 * because tab defaults to 0.
	 */
	public ItemShop(int shopType,GameCanvas game,Image[] itemImages){
		this.mode = shopType;
		this.game = game;
		this.heroes =game.heroes;
		this.itemImages = itemImages;
		
		if(shopType==0 || shopType==1 || shopType==2){
			this.items = itemLists[shopType];
			this.minIndex=0;
			this.maxIndex=this.items.length-1;
		}else if(shopType==3){
			this.minIndex=0;
			this.maxIndex = game. bag.size()-1;
		}else if(shopType==4){
			this.count=0;
			// The slot range follows which of heroes[0]'s two slots are filled. When both are
			// filled, selected keeps its default 0.
			if(heroes[0].equips[0]==null&&heroes [0].equips[1]==null){
				minIndex=-1;
				maxIndex=-1;
				selected=-1;
			}else if (heroes[0].equips[0]!=null&&heroes[0].equips[1]!=null){
				minIndex=0;
				maxIndex=1;
			}else if(heroes[0].equips[0]!=null){
				minIndex=0;
				maxIndex=0;
				selected=0;
			}			
			else {
				minIndex=1;
				maxIndex=1;
				selected=1;
			}
		       
		}
		loadImages(shopType);
	}
	
	/**
	 * Modes 0 to 3 share the same two frames. Mode 4 loads better0 to better3 into indices 0 to 3,
	 * plus the two images that tab picks between.
	 */
	public final void loadImages(int shopType) {
		switch(shopType){
			case 0:
				images = new Image[2];
				images[0]=UiRenderer.loadImage("/obj/shop.png");
				images[1]=UiRenderer.loadImage("/obj/shop0.png");	
			break;
			
			case 1:
			case 2:
				images = new Image[2];
				images[0]=UiRenderer.loadImage("/obj/shop.png");
				images[1]=UiRenderer.loadImage("/obj/shop0.png");		
			break;
			
			case 3://背包
				images = new Image[2];
				images[0]=UiRenderer.loadImage("/obj/shop.png");
				images[1]=UiRenderer.loadImage("/obj/shop0.png");
				
				
			break;
			
			case 4://强化
				images = new Image[6];
				for(int i=0;i<4;i++){
					images[i] = UiRenderer.loadImage("/obj/better"+i+".png");
				}
				images[4] = UiRenderer.loadImage("/ui/ui1_6.png");
				images[5] = UiRenderer.loadImage("/ui/ui1_7.png");
			break;
		}
	}
	
	// 统计某个物品ID在背包中出现的次数
	public final int countOf(int itemId) {
		// Counts bag entries rather than summing uses, which matches mode 0, where each bought
		// unit is its own entry.
		int total = 0;
		Skill item = null;
		for(int i=0; i<game.bag.size(); i++){
			item = (Skill)game.bag.elementAt(i);
			if(item.type == itemId){
				total++;
			}
		}
		return total;
	}	
	
	public final void update () {
		//背包
		if(this.mode == 3){
			updateBag();
		}else if(mode == 4) {//强化
		    updateEnhance();
		}else {//Shop
			updateShop();		
		}
	}
		
	/**
	 * Works in three phases checked in order: a running countdown, then an open confirm dialog,
	 * then hero switching and slot choice. Example: confirming sets count to 34, so the level
	 * rises on the 34th later call, when count reaches 0.
	 */
	public final void updateEnhance () {
		if(count>0){
			count--;
			//强化成功
			if(count==0){
				// tab and selected still hold the values in force when the countdown began,
				// because all input is ignored until it ends.
				heroes[this.tab].equips[this.selected].upgradeLevel++;
				heroes[this.tab].recalcStats();
				GameCanvas.addToast("强化成功！");
			}
			// Consumed here, so back cannot leave the shop before the level-up lands.
			game.clearKeys();
			return;
		}
		
		if(this.confirming){//确认强化
			//yes-click;
			if(this.game.keySoftLeft){
				//消耗材料。
				if(hasMaterials()){
					//开始强化
					count=34;
					// Materials are taken as soon as the countdown starts, while the level is only
					// raised when the countdown ends.
					this.confirming=false;
					consumeMaterials();
				}else {
					GameCanvas.addToast("材料不足");
				}
				
			}else if(game.keySoftRight){//no-click
				this.confirming = false;
			}
			
			// Keys are cleared whether or not the dialog closed, so the same press is not read
			// again on the next call.
			game.clearKeys();
			return;
		}
		
		
		if(this.game.key0){
			// Key 0 switches hero and recomputes the slot range the same way the constructor does
			// for heroes[0]. Here, though, selected is always reset to the first filled slot.
			tab = (tab==0 ? 1 : 0);
			if(heroes[tab].equips[0]==null &&heroes[tab].equips[1]==null ){
				minIndex=-1;
				maxIndex=-1;
				selected=-1;
			}else if(heroes[tab].equips[0]!=null && heroes[tab].equips [1] != null) {
				minIndex=0;
				maxIndex=1;
				selected=0;
			}else if(heroes[tab].equips[0] !=null){
				minIndex=0;
				maxIndex=0;
				selected=0;
			}else {
				minIndex=1;
				maxIndex=1;
				selected=1;
			}
		}
		
		// With no equipment there is nothing to select or upgrade.
		if(minIndex==-1){
			return;
		}
		
		if((this.game.keyUp)||(this.game.keyDown)){
			// There are only two slots, so up and down both toggle between minIndex and maxIndex.
			// With one slot the two bounds are equal, so the selection stays put.
			selected = (selected==minIndex ? maxIndex : minIndex);
		}else if(this.game.keyFire){
			confirming = true;
		}
	}
	
	// 更新背包浏览
	public final void updateBag() {
		// Returning on an empty bag keeps elementAt(selected) below from throwing.
		if (game.bag.size() == 0) return;
		
		// len is the last selectable offset, so valid selections run from 0 to len.
		int len = (this.maxIndex-this.minIndex);
		Skill item = (Skill)game.bag.elementAt(this.selected);
		
		if(this.confirming){
			if(this.game.keyUp){
				// The sale quantity wraps within 1..item.uses.
				this.count = (++this.count > item.uses ? 1 : this.count);
			}else if(this.game.keyDown){
				this.count =(--this.count < 1 ? item.uses: this.count);
			}else if(this.game.keyFire){			
				// 出售价格为原价的 1/4
				this.game.map.gold += Integer.parseInt(GameData.itemInfo[item.type][2])*count/4;
				// The gold credited on the line before is price*count/4 with integer division; for
				// example, price 10 and count 3 give 30/4 = 7.
				item.useUses(count);
				
				
				// 数量归零则自动卸掉
				if(item.uses <= 0) this.game.bag.removeElement(item);
				
				// 更新浏览参数
				this.minIndex = 0;
				// Bounds are rebuilt from the new bag size. selected and tab each step back one,
				// stopping at 0.
				this.maxIndex = this.game.bag.size()-1;
				this.selected = (--this.selected < 0 ? 0 : this.selected);
				this.tab = (--this.tab < 0 ? 0 : this.tab);
				
				this.confirming = false;
				this.count=1;
			}else if(this.game.keySoftRight){
				this.count=1;//reset the variable to default.
				this.confirming = false;
			}
			game.clearKeys();
			return;
		}
		
		if(this.game.keyUp){
			// Up wraps from 0 to len. On a wrap, tab moves to len-2 so the last three rows show;
			// otherwise tab drops by one once selected is above 1. Example with len 5: selected
			// goes from 0 to 5, tab becomes 3, and rows 3 to 5 show.
			this.selected = (--this.selected < 0 ? len : this.selected);
			if(this.selected == len && len > 1){
				this.tab = len-2;
			}else if(this.selected > 1) {
				this.tab--;
			}
		}else if(this.game.keyDown){
			// Down wraps past len to 0. tab trails selected by two so the cursor sits on the
			// bottom row of the three-row window; for example, selected 4 gives tab 2 and shows
			// rows 2 to 4.
			this.selected = (++this.selected > len ? 0 : this.selected);
			if(this.selected > 2){
				this.tab = this.selected-2;
			}else {
				this.tab = 0;
			}
		}else if(this.game.keyFire){
			this.confirming = true;
		}		
	}
	
	public final void updateShop() {
		int price,len = (this.maxIndex-this.minIndex);		
		// The chosen id is read from items at minIndex+selected before any branch, so it also
		// drives the dialog.
		byte itemId = items[this.minIndex+this.selected];
		Skill item = null;
		//对话框
		if(this.confirming){
			//获取选中的物品
			item = this.game.findItem(itemId);
			
			// 计算可购买数量
			int spaceLeft = 0;
			// Mode 0 limits by free bag entries out of 99, since each unit is its own entry. Modes
			// 1 and 2 limit by the 99-use cap on the existing stack.
			if(this.mode == 0){
				spaceLeft = 99-this.game.bag.size();
			}else if(item != null){
				spaceLeft = 99-item.uses;
			}else {//not exist in inventory
				spaceLeft = 99;
			}
			int affordable = this.game.map.gold/Integer.parseInt(GameData.itemInfo[itemId][2]);
			// maxCount is the smaller of what gold buys and what fits. For example, 250 gold at
			// price 60 affords 4, but in mode 0 with 97 entries only 2 fit, so count cycles
			// through 1 and 2.
			int maxCount = (affordable > spaceLeft ? spaceLeft : affordable);
			if(this.game.keyUp){
				count = (++count > maxCount ? 1 : count);
			}else if(this.game.keyDown){
				count = (--count < 1 ? maxCount : count);
			}else if(this.game.keyFire){
				if(mode == 0){
					// 扣取金钱
					price = Integer.parseInt(GameData.itemInfo[itemId][2]);
					if(this.game.map.gold >= price){
						// price*count is taken all at once. The wrapping above keeps count at most
						// affordable, and count 1 is covered by the gold check.
						this.game.map.gold -= price * count;						
						// 保存物品
						for(int j=0;j<count;j++){
							// Mode 0 adds count separate entries, one per unit.
							item = new Skill(itemId,this.game.equipIcons);
							this.game.bag.addElement(item);
						}				
						//重置结果
						this.confirming=false;
						GameCanvas.addToast("获得"+GameData.itemInfo[itemId][0]+"X"+count);					
						count=1;
					}else {
						GameCanvas.addToast("金钱不足");
					}					
				}else {
					if(count >=1 ){
						if(item == null){
							// Modes 1 and 2 stack. A new entry gets count-1 more uses on top of
							// what its construction gives, while an existing entry gets count.
							item = new Skill(itemId,this.game.equipIcons);
							item.addUses(count-1);
							this.game.bag.addElement(item);
						}else{
							item.addUses(count);
						}
						GameCanvas.addToast("获得"+GameData.itemInfo[itemId][0]+"X"+count);
					}
					// 扣取金钱
					this.game.map.gold -= Integer.parseInt(GameData.itemInfo[itemId][2]) * count;
					//重置结果
					count=1;
					this.confirming=false;
				}
			}else if(this.game.keySoftRight){
				count=1;//reset
				this.confirming = false;
			}
			game.clearKeys();
			return;
		}//if confirming?
		
		if(this.game.keyUp){
			this.selected = (--this.selected < 0 ? len : this.selected);
			if(this.selected == len && len > 1){
				this.tab = len-2;
			}else if(this.selected > 1) {
				this.tab--;
			}
		} else if (this.game.keyDown) {
			this.selected = (++this.selected > len ? 0 : this.selected);
			if(this.selected > 2) {
				this.tab = this.selected-2;
			} else {
				this.tab = 0;
			}
		} else if (this.game.keyFire) {
			// Opening the dialog needs a bag under 99 entries and gold for at least one unit.
			// Without enough gold the canvas switches to scene 3 instead of showing a message.
			switch(mode){
				case 0:
					// 判断背包是否已经满了
					if(this.game.bag.size() < 99){
						// 判断金钱是否足够
						price = Integer.parseInt(GameData.itemInfo[itemId][2]);
						if(this.game.map.gold >= price){
							this.confirming = true;
						}else{
							this.game.changeScene((byte) 3);
						}
					}else{
						GameCanvas.addToast("背包已经是上限");
					}
					break;
				case 1:
				case 2:
					// 判断背包是否已经满了
					if(this.game.bag.size() < 99){
						item = this.game.findItem(itemId);
						
						if(this.game.map.gold>=Integer.parseInt(GameData.itemInfo[itemId][2])){
						// 判断是否已有记录或已达购买上限
							if(item == null){
								//不存在记录
								this.confirming = true;
							}else if(item.uses >= 99){
								// Stackable items are also refused when the existing stack already
								// holds 99 uses.
								GameCanvas.addToast("数量已经是上限");
							}else {//可以购买。
								this.confirming = true;
							}							
						}else{
							this.game.changeScene((byte) 3);
						}					
					}else{
						GameCanvas.addToast("背包已经是上限");
					}	break;			
			}//mode
		} 
	}
	public final void render(Graphics g){
		//背包
		if(this.mode==3){
			renderBag(g);	
		}else if(this.mode==4){
			renderEnhance(g);
		}else{			
			renderShop(g);
		}

	}
	// 渲染背包界面
	public final void renderBag (Graphics g) {
		int i;
		Skill item = null;
		Skill rowItem = null;
		
		g.drawImage(images[0],120,160,Graphics.HCENTER | Graphics.VCENTER);//窗口Border

		// The window shows rows min to max: at most three, starting at minIndex+tab and never past
		// maxIndex.
		int max = (this.minIndex+this.tab+2 < this.maxIndex ? this.minIndex+this.tab+2 : this.maxIndex);
		int min = (this.tab+this.minIndex);
		// 滚动条
		UiRenderer.drawProgressBar(g,186,86-1,5,62,this.selected, this.maxIndex-this.minIndex);
		// 剩余现金		
		stats.reset(this.game.map.gold,86+5, 155,Graphics.HCENTER | Graphics.VCENTER);
		stats.drawResult(g);
		
		// 不显示任何物品的时候返回
		if(this.game.bag.size() == 0) return;
		
		// 圆角框(注意顺序)
		UiRenderer.drawPulseRect(g,71,81+(this.selected-this.tab)*(21+2),70,20);
		
		// Each row is 24 pixels below the last, and selected-tab gives the cursor's row within the
		// window for the highlight frame above.
		for(i=min; i<=max; i++){
			rowItem = (Skill)game.bag.elementAt(i);
			// Types from 46 up all share itemImages[46].
			if(rowItem.type < 46){
				g.drawImage(this.itemImages[rowItem.type], 50, 84+(i-min)*24, Graphics.TOP|Graphics.LEFT);
			}else {
				g.drawImage(this.itemImages[46], 50, 84+(i-min)*24, Graphics.TOP|Graphics.LEFT);
			}
			
			// Both branches draw the same name and quarter price. Only this one records the
			// selected entry, which the description, uses and dialog after the loop then read.
			if(i == this.minIndex+this.selected){
				item = rowItem;
				UiRenderer.drawHighlightedString(g,GameData.itemInfo[rowItem.type][0],106,100+(i-min)*24,Graphics.HCENTER|Graphics.BOTTOM);
			
				UiRenderer.drawHighlightedString(g,Integer.parseInt(GameData.itemInfo[rowItem.type][2])/4+"",163,100+(i-min)*24,Graphics.HCENTER|Graphics.BOTTOM);
			}else{
				UiRenderer.drawHighlightedString(g,GameData.itemInfo[rowItem.type][0],106,100+(i-min)*24,Graphics.HCENTER|Graphics.BOTTOM);
								
				UiRenderer.drawHighlightedString(g,Integer.parseInt(GameData.itemInfo[rowItem.type][2])/4+"",163,100+(i-min)*24,Graphics.HCENTER|Graphics.BOTTOM);
			}
			
		}	
		//道具Describe
		UiRenderer.drawScrollableText(g,GameData.itemInfo[item.type][1],8,202,Graphics.HCENTER|Graphics.VCENTER,false);//item tips
		//剩余数量
		UiRenderer.drawHighlightedString(g,item.uses+"",163,196,Graphics.HCENTER|Graphics.BOTTOM);//item amount					
		
		// 渲染询问是否出售的对话框
		if(this.confirming){
			// The dialog shows the sale total as price*count/4, matching what updateBag credits.
			g.drawImage(this.images[1], 120, 210, Graphics.HCENTER | Graphics.VCENTER);			
			g.drawImage(this.itemImages[item.imageIndex], 54, 189, Graphics.TOP|Graphics.LEFT);
			UiRenderer.drawHighlightedString(g,GameData.itemInfo[item.type][0],112,208,Graphics.HCENTER | Graphics.BOTTOM);
			UiRenderer.drawHighlightedString(g,count+"",170,208,Graphics.HCENTER | Graphics.BOTTOM);
			UiRenderer.drawHighlightedString(g,Integer.parseInt(GameData.itemInfo[item.type][2])*count/4+"",132,236,Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
	public final void renderShop (Graphics g){
		Skill item = null;
		
		g.drawImage(images[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		int max = (this.minIndex + this.tab + 2 < this.maxIndex) ? (this.minIndex + this.tab + 2) : this.maxIndex;
		int min = (this.tab+this.minIndex);
		
		
		UiRenderer.drawPulseRect(g,71,81+(this.selected-this.tab)*(21+3),70,20);
		// 渲染物品列表
		for(int i=min; i<=max; i++){
			// Shop rows index itemImages by item id directly, from the items array.
			g.drawImage(this.itemImages[this.items[i]],49,84+(i-min)*24,Graphics.TOP | Graphics.LEFT);			
			UiRenderer.drawHighlightedString(g,GameData.itemInfo[this.items[i]][0],106,100+(i-min)*24,Graphics.HCENTER|Graphics.BOTTOM);//item name
			UiRenderer.drawHighlightedString(g,GameData.itemInfo[this.items[i]][2],163,100+(i-min)*24,Graphics.HCENTER|Graphics.BOTTOM);//item price
		}
		//道具介绍
		UiRenderer.drawScrollableText(g,GameData.itemInfo[this.items[this.minIndex+this.selected]][1],8,202,Graphics.HCENTER|Graphics.VCENTER,false);//item tips
		// 滚动条
		UiRenderer.drawProgressBar(g,186,86,5,62,this.selected,this.maxIndex-this.minIndex);
		
		stats.reset(this.game.map.gold,86,155,Graphics.HCENTER | Graphics.VCENTER);		
		stats.drawResult(g);
		
		//Bag amount		
		
		byte itemId = this.items[this.minIndex+this.selected];
		
		// Mode 0 shows how many entries of this id the bag holds. Other modes show the uses on the
		// first matching entry, or 0 if there is none.
		if(this.mode == 0){
			UiRenderer.drawHighlightedString(g,countOf(itemId)+"",163,196,Graphics.HCENTER | Graphics.BOTTOM);			
		}else{// 显示背包中数量
			item = this.game.findItem(itemId);
			if( (item==null) ){
				UiRenderer.drawHighlightedString(g,"0",163,196,Graphics.HCENTER | Graphics.BOTTOM);			
			}else {
				UiRenderer.drawHighlightedString(g,item.uses+"",163,196,Graphics.HCENTER | Graphics.BOTTOM);
			}			

		}
		// 渲染询问是否购买的对话框
		if(this.confirming){
			g.drawImage(this.images[1],120,210,Graphics.HCENTER | Graphics.VCENTER);
			
			g.drawImage(itemImages[itemId],53,189,Graphics.TOP|Graphics.LEFT);
			
			UiRenderer.drawHighlightedString(g,GameData.itemInfo[itemId][0],112,208,Graphics.HCENTER | Graphics.BOTTOM);//item name
			UiRenderer.drawHighlightedString(g,count+"",170,208,Graphics.HCENTER | Graphics.BOTTOM);//item amount
						
			// The buy dialog shows the full price times count, without the quarter used for sales.
			UiRenderer.drawHighlightedString(g,Integer.parseInt(GameData.itemInfo[itemId][2])*count+"",132,236,Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
	
	
	
	/**
	 * Draws the image chosen by tab, then four stats. The stat tied to the selected slot (attack
	 * for slot 0, defense for slot 1) is drawn as its next-level value, with 1 passed to reset
	 * instead of 0.
	 */
	public final void renderEnhance	(Graphics g) {
		
		g.drawImage(images[0],120,160,Graphics.HCENTER|Graphics.VCENTER);
		g.drawImage(images[4+tab],56,90,Graphics.TOP|Graphics.LEFT);				
			
		if(selected==0){
			int attack = heroes[tab].calcAttackNextLevel();
			// 绘制属性
			stats.reset(attack,162-11, 88,1);
		}else{
			int attack = heroes[tab].calcAttack();
			stats.reset(attack,162-11,88,0);
		}
		
		stats.drawResult(g);
		
		if(selected==1){
			int defense = heroes[tab].calcDefenseNextLevel();
			stats.reset(defense,162-11,101,1);
		}else{
			int defense = heroes[tab].calcDefense();
			stats.reset(defense,162-11,101,0);
		}
		
		stats.drawResult(g);		
		
		int accuracy = heroes[tab].accuracy;
		stats.reset(accuracy,162-11,114,0);
		stats.drawResult(g);
		
		int evasion = heroes[tab].evasion;
		stats.reset(evasion,162-11,126,0);
		stats.drawResult(g);		
		
		UiRenderer.drawScrollableText(g,"上下键选择装备5键强化0键换人",8,196,Graphics.HCENTER|Graphics.VCENTER,false);	

		
		// Stats and help text are drawn even with no equipment. The cursor, slot rows and dialogs
		// below need a valid selected.
		if(minIndex==-1)
			return;
		
		// The cursor and the equipment rows share a 24-pixel step, so slot i sits at y = 149 +
		// i*24.
		g.drawImage(images[1],162-11,147+selected*24,Graphics.TOP | Graphics.LEFT);
		
		for(int i=0;i<heroes[tab].equips.length;i++) {
			if(heroes[tab].equips[i]!=null) {
				Skill equip = heroes[tab].equips[i];
				g.drawImage(itemImages[heroes[tab].equips[i].type],52 ,149+ i*24, Graphics.TOP|Graphics.LEFT);
				equip.drawLabel(g,110,145+i*24+GameData.lineHeight);
			}
		}

		if(count>0){
			UiRenderer.drawNineSliceFrame(g, this.game.choiceImages, 40, 130, 160, 60);
			g.drawImage(images[2],120,160,Graphics.HCENTER | Graphics.VCENTER);
			// The clip grows by 4 pixels per tick as count falls: count 34 gives width 0 and count
			// 1 gives 132. Its origin centres the clip on (120,173), where the bar image is drawn,
			// since 346/2 is 173.
			g.setClip((240-this.images[3].getWidth())>>1,(346-this.images[3].getHeight())>>1,(34-count)*4,this.images[3].getHeight());
			g.drawImage(images[3],120,160+13,Graphics.HCENTER | Graphics.VCENTER);
		}
		if(!confirming)
			return;
		
		//list Material
		UiRenderer.drawNineSliceFrame(g, this.game.choiceImages, 40, 80, 160, 160);
		// This slot is filled here, because confirming is only set after the minIndex -1 check has
		// passed.
		Skill equip = heroes[tab].equips[selected];
		g.setColor(-1);
		g.drawString("需要材料",120,80+9,Graphics.HCENTER| Graphics.TOP);
		
		// equip.type indexes materialIds and materialCounts directly, so equipment ids must be below
		// their length.
		for(int i=0;i<materialIds[equip.type].length;i++)
		{
			String label=""+GameData.itemInfo[materialIds[equip.type][i]][0]+"X"+materialCounts[equip.type][i];
			g.drawImage(itemImages[materialIds[equip.type][i]],50,120+i*GameData.lineHeight,Graphics.TOP|Graphics.LEFT);
			g.drawString(label,68,115+i*GameData.lineHeight,Graphics.TOP| Graphics.LEFT);
		}			
		
	} // render enhance
	//检测材料是否足够。
	public final boolean hasMaterials(){
		// Checks each material for equip.type against the first bag entry of that id. Any missing
		// entry, or one with too few uses, fails the whole check.
		if(this.selected==-1) return false;//no equipments;
		Skill item = heroes[tab].equips[selected]; //当前装备
		Skill material = null;
		
		for(int i=0;i<materialIds[item.type].length;i++){
			material = findItem(materialIds[item.type][i]);
			if((material==null)) return false;
			if((material.uses<materialCounts[item.type][i])){
				return false;
			}
		}
		return true;
	}
	
	//消耗材料
	public final void consumeMaterials(){
		// Runs only after hasMaterials has just succeeded for the same slot. An entry whose uses
		// drop to 0 or below is removed from the bag.
		Skill item = heroes[tab].equips[selected]; //当前装备
		Skill material = null;
		
		for(int i=0;i<materialIds[item.type].length;i++){
			material = findItem(materialIds[item.type][i]);
			material.uses-=materialCounts[item.type][i];
			if (material.uses<=0){
				game.bag.removeElement(material);
			}
		}
	}
	
	// 查找背包中的物品
	public final Skill findItem	(int itemId) {
		// Returns the first entry whose type equals itemId, or null. Stacks are looked up this way
		// throughout.
		Skill item = null;
		for(int i=0;i<game.bag.size();i++)
		{
			item = (Skill)game.bag.elementAt(i);		
			if(itemId==item.type){
				return item;
			}
		}
		return null;
	}
	
} // ItemShop
