/*
 * Loads a binary layout resource into scenes and keeps a list of widgets that share one string
 * source and one tile sheet. Each scene is a ListView whose first layer is its model and whose
 * other layers are its items. After loading, selectScene picks the scene that paint draws and that
 * the action queries read; those queries return null or zero while no scene is selected. load also
 * sizes the texts and flags tables that setText, setFlag and showMessage index into. buildMenu
 * fits a new Menu inside the focused widget's box, so focusWidget should run first for the menu to
 * take that layout.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Game {
	public BitmapFont strings;
	private TileMap screen;
	private Vector scenes;
	private ListView currentScene;
	char[][] texts;
	boolean[] flags;
	Menu menu=null;
	private Vector widgets;
	private Layer focused=null;
	private int layoutMode;
	public Game(){
		super();
		this.scenes=new Vector();
		this.widgets=new Vector();
	}
	public final void paint(Graphics graphics){
		if(this.currentScene!=null)
			this.currentScene.paint(graphics);
	}
	public final ListView getCurrentScene(){
		return this.currentScene;
	}
	public final void selectScene(int index){
		// elementAt throws for an index outside the loaded scenes, and the chosen scene has its
		// input armed as it becomes current.
		this.currentScene=(ListView)this.scenes.elementAt(index);
		this.currentScene.armInput();
	}
	public final void setStrings(BitmapFont strings){
		this.strings=strings;
		// Pushes the new source to every widget already added; widgets added later pick it up in
		// addWidget.
		for(int i=0;i<this.widgets.size();i++){
			((Layer)this.widgets.elementAt(i)).setItemSource(strings);
		}
	}
	public final void setScreen(TileMap screen){
		this.screen=screen;
		for(int i=0;i<this.widgets.size();i++){
			((Layer)this.widgets.elementAt(i)).setSheet(screen);
		}
	}
	public final Vector getActions(int index){
		if(this.currentScene!=null){
			return this.currentScene.collectItems(index);
		}
		return null;
	}
	public final Vector getEntryActions(int index){
		if(this.currentScene!=null){
			// Reads group 7 of the scene's model layer.
			return this.currentScene.collectModelItems(7);
		}
		return null;
	}
	public final Vector getSelectionActions(int index){
		if(this.currentScene!=null){
			// Also reads group 7, but from the scene's selection.
			return this.currentScene.getSelectedItems(7);
		}
		return null;
	}
	public final int getActionCount(int item){
		// A negative item gives zero without asking the scene.
		if(this.currentScene!=null&&item>=0){
			return this.currentScene.getTotalSize(item);
		}
		return 0;
	}
	public final int getEntryActionCount(){
		if(this.currentScene!=null){
			return this.currentScene.getModelCount(7);
		}
		return 0;
	}
	public final int getSelectionActionCount(){
		if(this.currentScene!=null){
			return this.currentScene.getSelectedSize(7);
		}
		return 0;
	}
	public final void setText(char[] text, int index){
		this.texts[index]=text;
	}
	public final boolean isFlagSet(int index){
		return this.flags[index];
	}
	public final void setFlag(int index, boolean setting){
		this.flags[index]=setting;
	}
	public final void load(MIDlet midlet, String resourcePath) {
		DataInputStream layersFile=null;
		layersFile=new DataInputStream(midlet.getClass().getResourceAsStream(resourcePath));
		try{
			byte layerFlags;
			short maxTextIndex=10;
			short maxFlagIndex=0;
			int i, j, group, setIndex, valueIndex, entry;
			int sceneCount, sceneSetCount, layersPerScene, entryCount, elementSize;
			ListView scene;
			TileLayer layer;
			// Both tables are cleared first. If the stream fails part way, the catch leaves them
			// null while the scenes built so far stay in the list.
			this.texts=null;
			this.flags=null;
			// Header bytes: the first is the layout mode, the others are skipped
			this.layoutMode=layersFile.readByte();
			layersFile.readByte();
			layersFile.readByte();
			layersFile.readByte();
			// Fill the element size array
			sceneSetCount=layersFile.readUnsignedByte();
			// A set's size is the number of shorts that follow an entry of that set; with size 3,
			// an entry reads as one set byte plus three shorts.
			int[] elementSizes=new int[sceneSetCount];
			for(i=0;i<sceneSetCount;i++){
				elementSizes[i]=layersFile.readUnsignedByte();
			}
		    // Read the number of scenes
			sceneCount=layersFile.readUnsignedByte();
		    // Copy to runtime collection
			for(i=0;i<sceneCount;i++){
				scene=new ListView(this);
				this.scenes.addElement(scene);
				scene.setOwner(this);
				scene.setLeftIcon(layersFile.readByte());
				scene.setRightIcon(layersFile.readByte());
				layersPerScene=layersFile.readUnsignedByte();
		        // Read the layers of this scene; the first one is the model
				for(j=0;j<layersPerScene;j++){
					layer=new TileLayer();
					elementSize=layersFile.readUnsignedByte();
					layer.setTextId((short)elementSize);
					// Bit 0 sets usesTextTable, bit 1 sets hasFlag, and bit 2 sets dirty. Only items
					// with hasFlag carry an extra flag index byte, so the read order depends on it.
					layerFlags=(byte)layersFile.readUnsignedByte();
					if((layerFlags&0x01)!=0){
						layer.usesTextTable=true;
					}else{
						layer.usesTextTable=false;
					}
					if((layerFlags&0x02)!=0){
						layer.hasFlag=true;
					}else{
						layer.hasFlag=false;
					}
					if((layerFlags&0x04)!=0){
						layer.dirty=true;
					}else{
						layer.dirty=false;
					}
					// maxTextIndex starts at 10, so texts always has at least 12 slots even when no
					// layer asks for more.
					if(layer.usesTextTable){
						if(elementSize>maxTextIndex)
							maxTextIndex=(short)elementSize;
					}
					if(layer.hasFlag){
						elementSize=layersFile.readUnsignedByte();
						layer.setFlagIndex((short)elementSize);
						if(elementSize>maxFlagIndex)
							maxFlagIndex=(short)elementSize;
					}
					// Every layer has exactly eight entry groups, and each group starts with its
					// entry count byte.
					for(group=0;group<8;group++){
						entryCount=layersFile.readUnsignedByte();
						for(entry=0;entry<entryCount;entry++){
							setIndex=layersFile.readUnsignedByte();
							// Slot 0 keeps the set index and the values follow, so an entry of a
							// size-3 set becomes a four-int array.
							int[] entryData=new int[elementSizes[setIndex]+1];
							entryData[0]=setIndex;
							for(valueIndex=0;valueIndex<elementSizes[setIndex];valueIndex++){
								entryData[valueIndex+1]=layersFile.readShort();
							}
							layer.addEntry(group, entryData);
						}
					}
					if(j==0){
						scene.setModel(layer);
					}else{
						scene.addItem(layer);
					}
				}
			}
			
			// Set up the string and flag arrays
			if(maxTextIndex+2>0){
				this.texts=new char[maxTextIndex+2][];
			}else{
				this.texts=null;
			}
			if(maxFlagIndex+2>0){
				// The table holds two more than the highest flag index seen; with a highest index
				// of 5 it has 7 slots.
				this.flags=new boolean[maxFlagIndex+2];
			}else{
				this.flags=null;
			}
		}catch(Exception e){
		}finally{
			try{
				// The stream is closed whether parsing succeeded or not, and errors from closing
				// are ignored.
				layersFile.close();
			}catch(Exception caught){
			}
		}
	}
	public static int[] newIntArray(int first, int length) {
		// Uses the same layout as a parsed entry: slot 0 holds first, then length zero-filled
		// slots.
		int[] arr=new int[length+1];
		arr[0]=first;
		return arr;
	}
	public final void buildMenu(boolean option) {
		this.menu=new Menu();
		this.menu.init(this.strings, true, option);
		// Without a focused widget, the menu gets no position or size here.
		if(this.focused!=null){
			// The menu sits inside the focused box less its margins and padding. A base x of 10
			// with a left margin of 4 gives x 14, and a base width of 100 with margins 4 and 6
			// gives width 90.
			this.menu.setX(this.focused.getBaseX()+this.focused.getMarginLeft());
			this.menu.setY(this.focused.getBaseY()+this.focused.getPadTop());
			this.menu.setWidth(this.focused.getBaseW()-this.focused.getMarginLeft()-this.focused.getMarginRight());
			this.menu.setHeight(this.focused.getBaseH()-this.focused.getPadTop()-this.focused.getPadBottom());
			this.menu.setSpacing(this.focused.getSpacing());
		}
	}
	public final void showMessage(int index, boolean isIndex) {
		if(isIndex){
			// True reads the texts table filled by setText, and false reads a line of the string
			// source. A text slot never set is null.
			this.menu.setText(this.texts[index]);
		}else{
			this.menu.setText(this.strings.getLine(index));
		}
	}
	/**
	 * Mode 2 centres the 208-pixel design vertically on a taller screen (GameEngine action 28).
	 */
	public final int getLayoutMode() {
		return this.layoutMode;
	}
	public final Menu getMenu() {
		return this.menu;
	}
	public final void addWidget(Layer widget, boolean top, boolean attached) {
		// The widget takes the current sheet and strings at once, and later setScreen or
		// setStrings calls update it again.
		widget.setSheet(this.screen);
		widget.setItemSource(this.strings);
		widgets.addElement(widget);
	}
	public final int getWidgetCount() {
		return this.widgets.size();
	}
	public final Layer getWidget(int index) {
		// An out-of-range index gives null rather than throwing.
		if(index>=0&&index<this.widgets.size())
			return (Layer)this.widgets.elementAt(index);
		else
			return null;
	}
	public final Layer getFocused() {
		return this.focused;
	}
	public final void focusWidget(int index) {
		// An out-of-range index leaves the current focus as it is.
		if(index>=0&&index<this.widgets.size())
			this.focused=(Layer)this.widgets.elementAt(index);
	}
}
