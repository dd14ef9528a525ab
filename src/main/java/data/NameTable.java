/*
 * Finds the operand bytes that give a name table's source, destination, size, bank and column
 * count inside a Z80 loading routine in the ROM. It then reads and edits the table through those
 * pointers. Tile and flag edits go straight into rom[0] at addresses from getTileAddress, with a
 * changeOccurring event before each write and a changeOccurred event after it. getVRAM instead
 * runs the loading routine on an emulated Z80 and VDP, so its result shows the table as that
 * routine places it. setSource, setDestination and moveTo rewrite the found operands, so every
 * later read follows the new location.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

public class NameTable implements Changable {
	
	/**
	 * Only rom[0] is read or written here, indexed by absolute ROM address.
	 */
	protected final int[][]rom;
	/**
	 * Start of the routine that getVRAM executes once per column, with HL, DE and BC preset.
	 */
	protected int addressLoadNameTable;
	
	/**
	 * These fields hold ROM addresses of instruction operands, not the values themselves; 0 means
	 * the operand was not found.
	 */
	private int addressSource;
	private int addressDestination;
	private int addressDimension;
	private int addressBank;
	private int addressColumns;

	private final LinkedList<ChangeListener>listeners=new LinkedList<ChangeListener>();
	
	/**
	 * The addressDimension parameter is reused as the scan cursor; the field of that name is set
	 * only when an ld BC is met.
	 */
	public NameTable(int[][]rom,int addressDimension,int addressLoadNameTable){
		this.rom=rom;
		this.addressLoadNameTable=addressLoadNameTable;
		
		/*
		 * Scan the Z80 code that loads the name table
		 * until a call or jump is reached
		 */
		while(rom[0][addressDimension]!=0xCD && rom[0][addressDimension]!=0xC3)
			switch(rom[0][addressDimension++]){
			
			// ld BC, dimension
			case 0x01:
				// The cursor already points past the opcode, so it is the operand address; the two
				// operand bytes are then skipped.
				this.addressDimension=addressDimension;
				addressDimension+=2;
				break;
			
			// ld DE, destination
			case 0x11:
				// Only the first ld DE and ld HL are kept, so later loads in the same routine do
				// not replace them.
				if(addressDestination==0)addressDestination=addressDimension;
				addressDimension+=2;
				break;
				
			// ld HL, source
			case 0x21:
				if(addressSource==0)addressSource=addressDimension;
				addressDimension+=2;
				break;
				
			// ld (0xFFFF), A after ld A, bank
			case 0x32:
				// The two bytes at the cursor form a little-endian address. For bytes 3E nn 32 FF
				// FF, the cursor sits on the first FF, cursor-3 holds 3E and cursor-2 holds nn,
				// which becomes addressBank.
				if(((rom[0][addressDimension+1]<<8)|rom[0][addressDimension])==0xFFFF){
					if(rom[0][addressDimension-3]==0x3E)
						addressBank=addressDimension-2;
				}
				addressDimension+=2;
				break;
				
			// ld B, columns
			case 0x06:
				// ld B has a one-byte operand, so the post-increment moves the cursor by one
				// instead of two.
				this.addressColumns=addressDimension++;
				break;
			}
		
		// A missing operand is only reported, with the cursor where the scan stopped; the object
		// is still built.
		if(addressBank==0 || addressSource==0 || addressDestination==0){
			System.err.println("Invalid nametable at "+Integer.toHexString(addressDimension).toUpperCase());
		}
	}

	/**
	 * The caller supplies the ROM address of the bank byte, and no column operand is looked for,
	 * so getColumns returns 1.
	 */
	public NameTable(int[][]rom,int addressDimension,int addressBank,int addressLoadNameTable){
		this.rom=rom;
		this.addressBank=addressBank;
		this.addressLoadNameTable=addressLoadNameTable;
		
		/*
		 * Scan the Z80 code that loads the name table
		 * until a call, jump or return is reached
		 */
		while(
			rom[0][addressDimension]!=0xCD &&
			rom[0][addressDimension]!=0xC3 &&
			rom[0][addressDimension]!=0xC9
		){
			// Every byte read is treated as the start of a three-byte instruction, so the cursor
			// always moves by three and a later ld BC, DE or HL overwrites an earlier one.
			switch(rom[0][addressDimension++]){
			
			// ld BC, dimension
			case 0x01:
				this.addressDimension=addressDimension;
				break;
			
			// ld DE, destination
			case 0x11:
				addressDestination=addressDimension;
				break;
				
			// ld HL, source
			case 0x21:
				addressSource=addressDimension;
				break;
			
			default:
				break;
			}
			
			// This step adds to the one from the switch read, giving three per pass.
			addressDimension+=2;
		}		
	}
	
	public int[]getVRAM(){
		// The 64 KB memory receives the first 32 KB of ROM plus the current bank at 0x8000 to
		// 0xBFFF, the window that banked source addresses are mapped into below.
		final int[]memory=new int[0x10000];
		System.arraycopy(rom[0],0,memory,0,0x8000);
		loadBank(rom[0],memory,this.getBank());
		
		final Z80 cpu=new Z80(memory);
		final TMS9918A vdp=new TMS9918A(262);
		final int[]vram=vdp.getVRAM();
		
		// Writes to port 0xFFFF swap the bank window. Ports 0x80 to 0xBF (port>>6 == 2) go to the
		// VDP, with bit 0 choosing the VDP port. A negative value is answered by reading from the
		// VDP into the CPU input.
		cpu.addOutputListener(new OutputListener(){
			@Override
			public void outputAvailable(int port,int value,int cycles){
				if(port==0xFFFF)
					loadBank(rom[0],memory,value);
				else if(port>>6==2){
					if(value<0)
						cpu.setInput(vdp.readByte(port&0x01,cycles));
					else
						vdp.processInput(port&0x01,value,cycles);
				}
			}
		});
		
		for(int column=0,columns=this.getColumns();column<columns;column++){
			// The low byte times the high byte of the dimension gives the bytes per column: 0x1840
			// gives 0x40*0x18 = 1536.
			final int columnStride=(this.getDimension()&0xFF)*(this.getDimension()>>8);
			int source=this.getSource();
			// getSource returns a flat ROM offset, and this maps it back into the 0x8000 window,
			// so 0x1A345 becomes 0xA345.
			if(source>=0x8000)
				source=(source&0x3FFF)|0x8000;
			
			cpu.setHL(source+column*columnStride);
			// Each column starts two bytes further along the destination, and bit 14 (0x4000) is
			// set on the address passed in DE.
			cpu.setDE(0x4000|(this.getDestination()+2*column));
			cpu.setBC(this.getDimension());
			// Each pass reruns the whole routine, so columns are loaded in order from 0.
			cpu.execute(addressLoadNameTable);
		}
		
		return vram;
	}

	/*
	 * Returns the address of a tile
	 */
	private int getTileAddress(int index){
		// Consecutive indices alternate across columns. With two columns, index 5 moves 5/2 = 2
		// entries (4 bytes) down and 5%2 = 1 column stride across. With one column this is source
		// + 2*index.
		final int columnStride=(this.getDimension()&0xFF)*(this.getDimension()>>8);
		return this.getSource()+(index/this.getColumns())*2+(index%this.getColumns())*columnStride;
	}
	
	/*
	 * Returns the address of the flags of a tile
	 */
	private int getFlagsAddress(int index){
		// Each entry is two bytes: the tile number, then its flags.
		return this.getTileAddress(index)+1;
	}
	
	public int[]getTile(int index){
		return new int[]{rom[0][getTileAddress(index)],rom[0][getFlagsAddress(index)]};
	}

	/*
	 * Just sets a tile, the flags stay the same
	 */
	public void setTile(int index,int tile){
		// don't waste time
		if(rom[0][this.getTileAddress(index)]==tile)return;
		
		// check for valid input
		if(tile<0 || tile>=256)return;
		
		/*
		 * Record the change before the tile is written to the ROM
		 */
		this.fireChangeOccurring(new Change(this,rom[0],getTileAddress(index),1,index));
		rom[0][this.getTileAddress(index)]=tile;
		this.fireChangeOccurred(index);
	}
	
	public void setTiles(int[][]tiles){
		// A single change event, with index 0, covers the whole block of getLength bytes from
		// getSource.
		this.fireChangeOccurring(new Change(this,rom[0],getSource(),getLength(),0));
		for(int row=0;row<tiles.length;row++)
			for(int col=0;col<tiles[row].length;col++){
				// Each value packs the tile in its low byte and the flags above it, so 0x0A23
				// writes tile 0x23 and flags 0x0A. Entries are placed row by row using getWidth.
				rom[0][getTileAddress(row*this.getWidth()+col)]=tiles[row][col]&0x00FF;
				rom[0][getFlagsAddress(row*this.getWidth()+col)]=tiles[row][col]>>8;
			}
		this.fireChangeOccurred(0);
	}
	
	/*
	 * Sets the upper three flag bits
	 */
	public void setFlags(int index,int flags){
		// flags is compared with the masked byte as it is, so it must already sit in bits 5 to 7,
		// e.g. 0x40.
		if((rom[0][getFlagsAddress(index)]&0xE0)==flags)return;
		
		this.fireChangeOccurring(new Change(this,rom[0],getFlagsAddress(index),1,index));
		
		/*
		 * Clear the upper three bits and set the new flags
		 */
		rom[0][getFlagsAddress(index)]=(rom[0][getFlagsAddress(index)]&~0xE0)|flags;
		
		this.fireChangeOccurred(index);
	}
	
	/*
	 * Sets the palette 0 or 1
	 */
	public void setPalette(int index,int palette){
		// palette must be 0 or 1; multiplied by 8 it lands on bit 3.
		if((rom[0][getFlagsAddress(index)]&8)==palette*8)return;
		
		this.fireChangeOccurring(new Change(this,rom[0],getFlagsAddress(index),1,index));

		/*
		 * Clear the palette bit, and set the new one
		 */
		rom[0][getFlagsAddress(index)]=(rom[0][getFlagsAddress(index)]&~8)|palette*8;
		
		this.fireChangeOccurred(index);
	}
	
	public void setPriority(int index,boolean priority){
		int bits=0;
		if(priority)bits=16;
		// Priority is bit 4; the early return skips both events when it already matches.
		if((rom[0][getFlagsAddress(index)]&16)==bits)return;
		
		this.fireChangeOccurring(new Change(this,rom[0],getFlagsAddress(index),1,index));
		
		rom[0][getFlagsAddress(index)]=(rom[0][getFlagsAddress(index)]&~16)|bits;
		
		this.fireChangeOccurred(index);
	}
	
	/*
	 * Toggles the horizontal flip bit
	 */
	public void flipH(int index){
		// The flips have no early return, so every call fires both events.
		this.fireChangeOccurring(new Change(this,rom[0],getFlagsAddress(index),1,index));
		// XOR with 2 toggles bit 1, so two calls restore the byte.
		rom[0][getFlagsAddress(index)]^=2;
		this.fireChangeOccurred(index);
	}
	
	/*
	 * Toggles the vertical flip bit
	 */
	public void flipV(int index){
		this.fireChangeOccurring(new Change(this,rom[0],getFlagsAddress(index),1,index));
		// XOR with 4 toggles bit 2.
		rom[0][getFlagsAddress(index)]^=4;
		this.fireChangeOccurred(index);
	}
	
	/*
	 * Records the destination address before it is changed
	 */
	public void startMoving(){
		// Pairs with setDestination, which fires only changeOccurred with the same index -1;
		// calling this first announces the two destination bytes before they change.
		fireChangeOccurring(new Change(this,rom[0],addressDestination,2,-1));
	}
	
	public void moveTo(int address){
		// The bytes are copied before setSource repoints the operand, because getSource would
		// otherwise already read the new address. No change events are fired here.
		System.arraycopy(rom[0],getSource(),rom[0],address,getLength());
		this.setSource(address);
	}
	
	public void setSource(int address){
		// For 0x1A345 the low byte is 0x45, the high byte 0x80|0x23 = 0xA3, and the bank byte
		// 0x80|6 = 0x86. getSource reverses this to (6*0x4000)|0x2345 = 0x1A345.
		rom[0][addressSource]=address&0xFF;
		rom[0][addressSource+1]=0x80|((address>>8)&0x3F);
		
		rom[0][addressBank]=0x80|(address/0x4000);
	}

	public void setDestination(int address){
		// The event fires only when either destination byte actually differs.
		if(rom[0][addressDestination]!=(address&0xFF) || rom[0][addressDestination+1]!=(0x78|(address>>8))){
			rom[0][addressDestination]=address&0xFF;
			rom[0][addressDestination+1]=0x78|(address>>8);
			this.fireChangeOccurred(-1);
		}
	}
	
	protected int getBank(){
		return rom[0][addressBank];
	}
	
	public int getSource(){
		int address=((rom[0][addressSource+1]<<8)|rom[0][addressSource]);
		// Operands below 0x8000 are returned unchanged; higher ones are resolved through the low
		// six bits of the bank byte.
		if(address>=0x8000)
			address=(((this.getBank()&0x3F)*0x4000)|(address&0x3FFF));
			
		return address;
	}
	
	public int getDestination(){
		// Only the low 14 bits are returned.
		return ((rom[0][addressDestination+1]<<8)|rom[0][addressDestination])&0x3FFF;
	}
	
	private int getDimension(){
		// A little-endian word: getWidth treats the low byte as bytes per row and getHeight treats
		// the high byte as the row count.
		return (rom[0][addressDimension+1]<<8)|rom[0][addressDimension];
	}
	
	private int getColumns(){
		// A missing operand and a zero count both mean one column.
		if(addressColumns==0 || rom[0][addressColumns]==0)return 1;
		return rom[0][addressColumns];
	}
	
	public int getWidth(){
		// Each entry is two bytes, so 0x40 bytes per row give 32 entries per column.
		return this.getColumns()*((this.getDimension()&0xFF)>>1);
	}
	
	public int getHeight(){
		// A high byte of 0 stands for 256 rows. Dimension 0x1840 gives 24 rows and, with one
		// column, width 32 and getLength 24*32*2 = 1536.
		return (this.getDimension()>>8)==0? 256:(this.getDimension()>>8);
	}
	
	public int getLength(){
		return this.getHeight()*this.getWidth()*2;
	}

    protected void loadBank(int[]source,int[]destination,int bank){
    	// The bank value is also stored at 0xFFFF in the emulated memory, and only its low six
    	// bits choose the 16 KB block that is copied.
    	destination[0xFFFF]=bank;
    	System.arraycopy(source,(bank&0x3F)*0x4000,destination,0x8000,0x4000);
    }
    
	@Override
	public final String getChangeName(){
		return TextProvider.get("ChangeNameTable");
	}

	@Override
	public final void fireChangeOccurring(Change change){
		for(ChangeListener listener:listeners)
			listener.changeOccurring(change);
	}

	@Override
	public final void fireChangeOccurred(int index){
		for(ChangeListener listener:listeners)
			listener.changeOccurred(index);
	}

	@Override
	public final void addChangeListener(ChangeListener listener){
		// New listeners go to the front, so the most recently added one is notified first; a
		// listener already present is not added twice.
		if(!listeners.contains(listener))listeners.addFirst(listener);
	}

	@Override
	public final void removeChangeListener(ChangeListener listener){
		listeners.remove(listener);
	}
}
