package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

/**
 * Represents the collection of all shops.
 */
public class Shop implements Changable {
	private final int[][] rom;
	private final int address;
	private final int addressShopPriceTable;
	private boolean wasDuplicate;
	private int addressNameTableShopWindowDesc;
	private int addressShopData;
	private final HashSet<Integer> addressesNameTableShopWindowDesc = new HashSet<Integer>();
	private LinkedList<ShopHandle> shopHandles;
	private HashMap<Integer, ItemHandle> itemHandles;
	
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();
	
	/**
	 * Handle of a shop.
	 */
	public final class ShopHandle {
		private int level;
		private final int addressShopData;
		private final int addressNameTableShopWindowDesc;
		
		private ShopHandle(int level, int addressShopData, int addressNameTableShopWindowDesc) {
			this.level = level;
			this.addressShopData = addressShopData;
			this.addressNameTableShopWindowDesc = addressNameTableShopWindowDesc;
		}
	}
	
	/**
	 * Handle of a shop item.
	 */
	public final class ItemHandle {
		private final int index;
		private final int addressNameTableEntries;
		
		private ItemHandle(int index, int addressNameTableEntries) {
			this.index = index;
			this.addressNameTableEntries = addressNameTableEntries;
		}
	}
	
	/**
	 * Creates a shop container.
	 * @param rom						the ROM
	 * @param address					address where the emulation of a level starts
	 * @param addressShopPriceTable		where the item price table is located in the ROM
	 */
	public Shop(int[][] rom, int address, int addressShopPriceTable) {
		this.rom = rom;
		this.address = address;
		this.addressShopPriceTable = addressShopPriceTable;
	}
	
	/**
	 * Loads the next item for the specified shop item position.
	 * @param shop		handle of the current shop
	 * @param index		index of the shop item position: 0 (top), 1 (middle), 2 (bottom)
	 */
	public void nextItem(ShopHandle shop, int index) {
		// Scans upward from the current item id; ids above 12 are never tried, so at the last free
		// id the slot stays unchanged.
		for(int newItem = rom[0][addressShopData + index * 5] + 1; newItem <= 12; newItem++) {
			ItemHandle item = itemHandles.get(newItem);
			
			// if item already exists, do nothing
			for(int itemIndex = 0; itemIndex < 3; itemIndex++) {
				// An id already shown in one of the other two slots is skipped, so a shop never
				// lists the same item twice.
				if(itemIndex != index && (newItem == rom[0][addressShopData + itemIndex * 5])) {
					item = null;
				}
			}
			
			// A null handle also covers ids that no scanned shop ever sold, since only those are
			// in itemHandles.
			if(item != null) {
				// change shop item
				int[] addressChange = new int[3];
				addressChange[0] = addressShopData + index * 5;
				addressChange[1] = addressNameTableShopWindowDesc + 4 * index + 2;
				addressChange[2] = addressNameTableShopWindowDesc + 4 * index + 3;
				// The change is announced before any byte is written so the recorded Change can
				// capture the old values of all three addresses.
				fireChangeOccurring(new Change(this, rom[0], addressChange, index));
				rom[0][addressShopData + index * 5] = newItem;
				// The item's name table pointer is stored little endian: for 0x9A40 the low byte
				// 0x40 goes first, then 0x9A.
				rom[0][addressChange[1]] = item.addressNameTableEntries & 0xFF;
				rom[0][addressChange[2]] = item.addressNameTableEntries >> 8;
				fireChangeOccurred(index);
				break;
			}
		}
	}
	
	/**
	 * Loads the previous item for the specified shop item position.
	 * @param shop		handle of the current shop
	 * @param index		index of the shop item position: 0 (top), 1 (middle), 2 (bottom)
	 */
	public void prevItem(ShopHandle shop, int index) {
		// Mirror of nextItem scanning downward; id 0 is never chosen, so the lowest reachable id
		// is 1.
		for(int newItem = rom[0][addressShopData + index * 5] - 1; newItem >= 1; newItem--) {
			ItemHandle item = itemHandles.get(newItem);
			
			// if item already exists, do nothing
			for(int itemIndex = 0; itemIndex < 3; itemIndex++) {
				if(itemIndex != index && (newItem == rom[0][addressShopData + itemIndex * 5])) {
					item = null;
				}
			}
			
			if(item != null) {
				// change shop item
				int[] addressChange = new int[3];
				addressChange[0] = addressShopData + index * 5;
				addressChange[1] = addressNameTableShopWindowDesc + 4 * index + 2;
				addressChange[2] = addressNameTableShopWindowDesc + 4 * index + 3;
				fireChangeOccurring(new Change(this, rom[0], addressChange, index));
				rom[0][addressShopData + index * 5] = newItem;
				rom[0][addressChange[1]] = item.addressNameTableEntries & 0xFF;
				rom[0][addressChange[2]] = item.addressNameTableEntries >> 8;
				fireChangeOccurred(index);
				break;
			}
		}
	}
	
	/**
	 * Returns the x position on the name table of the specified shop item position.
	 * @param shop		shop handle
	 * @param index		index of the shop item position: 0 (top), 1 (middle), 2 (bottom)
	 * @return			shop item position's x position on name table
	 */
	public int getItemX(ShopHandle shop, int index) {
		// The lower 6 bits hold a byte offset; shifting right by one turns it into a column, e.g.
		// 0x2A gives 21.
		return (rom[0][addressShopData + index * 5 + 3] & 0x3F) >> 1;
	}
	
	/**
	 * Returns the y position on the name table of the specified shop item position.
	 * @param shop		shop handle
	 * @param index		index of the shop item position: 0 (top), 1 (middle), 2 (bottom)
	 * @return			shop item position's y position on name table
	 */
	public int getItemY(ShopHandle shop, int index) {
		return rom[0][addressShopData + index * 5 + 4] & 0x3F;
	}
	
	/**
	 * Returns the name table of the specified item.
	 * @param item		item handle
	 * @return			item's name table
	 */
	public int[] getItemNameTable(ItemHandle item) {
		int[] nameTable = new int[0x12];
		// Only the low 14 bits of the pointer are used and rebased onto offset 0x18000, so the
		// entries are read from that fixed 16 KB region.
		System.arraycopy(rom[0], 0x18000 + (item.addressNameTableEntries & 0x3FFF), nameTable, 0, 0x12);
		return nameTable;
	}
	
	/**
	 * Changes the item price.
	 * @param item		item handle
	 * @param price		item price
	 */
	public void setItemPrice(ItemHandle item, int price) {
		int addressNameTableItemPrice = 0x18000 + (item.addressNameTableEntries & 0x3FFF);
		// Items are numbered from 1 and each price entry is 3 bytes wide, so item 1 lands exactly
		// on addressShopPriceTable.
		int address = addressShopPriceTable - 3 + item.index * 3;
		if(rom[0][address] != price) {
			fireChangeOccurring(new Change(this, rom[0], new int[] {address, addressNameTableItemPrice, addressNameTableItemPrice + 2}, 0));
			rom[0][address] = price;
			// Each nibble is written as 0xC0 plus its value, e.g. price 0x25 gives 0xC2 and 0xC5;
			// a zero high nibble is written as 0 to leave that position blank.
			if(price / 0x10 == 0) {
				rom[0][addressNameTableItemPrice] = 0;
			} else {
				rom[0][addressNameTableItemPrice] = 0xC0 + price / 0x10;
			}
			// The low digit is blanked only when the whole price is zero, so 0x20 still shows its
			// trailing zero.
			if(price == 0) {
				rom[0][addressNameTableItemPrice + 2] = 0;
			} else {
				rom[0][addressNameTableItemPrice + 2] = 0xC0 + price % 0x10;
			}
			fireChangeOccurred(0);
		}
	}
	
	/**
	 * Returns the price of the specified item.
	 * @param item		item handle
	 * @return			item's price
	 */
	public int getItemPrice(ItemHandle item) {
		return rom[0][addressShopPriceTable - 3 + item.index * 3];
	}
	
	/**
	 * Returns the address of the specified shop's data, stored in ROM.
	 * @param shop		shop handle
	 * @return			the shop's address in slot 2
	 */
	public int getShopDataAddress(ShopHandle shop) {
		// Rebases the file offset into the 0x8000 to 0xBFFF window where the bank is mapped when
		// the code reads it.
		return 32768 | (shop.addressShopData & 16383);
	}
	
	/**
	 * Returns the address of the specified shop's window description's name table, stored in ROM.
	 * @param shop		shop handle
	 * @return			the address in slot 2
	 */
	public int getShopWindowNameTableDescAddress(ShopHandle shop) {
		return 32768 | (shop.addressNameTableShopWindowDesc & 16383);
	}
	
	/**
	 * Returns the VRAM of the specified shop.
	 * @param shop		shop handle
	 * @return			the VRAM
	 */
	public int[] getVRAM(ShopHandle shop) {
		int[] vram = getVRAM(shop.level);
		// The fields describe the last emulated level; if they belong to another shop, levels are
		// emulated again until one produces this shop's data, which also updates the handle's
		// level.
		if(addressShopData != shop.addressShopData) {
			// If no level matches, level ends at 0x11, which isValid then reports as invalid.
			for(shop.level = 0; shop.level < 0x11; shop.level++) {
				vram = getVRAM(shop.level);
				if(addressShopData == shop.addressShopData) {
					break;
				}
			}
		}
		
		return vram;
	}
	
	/**
	 * Returns whether the level value for this shop is valid.
	 * @param shop		shop handle
	 * @return			<code>true</code> if shop handle's level is valid
	 */
	public boolean isValid(ShopHandle shop) {
		if(shop.level < 0x11) {
			return true;
		}
		return false;
	}
	
	/**
	 * Runs the game code on a copy of the first 48 KB so the ROM array itself is never written by
	 * the emulation.
	 */
	private int[] getVRAM(int level) {
		// build memory containing code
		final int[] memory = new int[65536];
		// Only the fixed area and the first banked window are copied; later bank switches replace
		// the 0x8000 window through loadBank.
		System.arraycopy(rom[0], 0, memory, 0, 49152);
		final Z80 cpu = new Z80(memory);
		TMS9918A vdp = new TMS9918A(262);
		int[] vram = vdp.getVRAM();
		
		// set when this window description's name table was already seen
		wasDuplicate = false;
		
		// react to outputs
		cpu.addOutputListener(new OutputListener() {
			public void outputAvailable(int address, int value, int cycles) {
				if(address == 0xFFFF) {
					// page
					loadBank(rom[0], memory, value);
				} else if(address == 0xD7D1) {
					// remember the window description's name table address
					addressNameTableShopWindowDesc = (memory[65535] & 63) * 16384 + (cpu.getHL() & 16383);
					// HashSet.add returns false on a repeat, so a window description already met
					// for an earlier level marks this level as a duplicate.
					if(!addressesNameTableShopWindowDesc.add(addressNameTableShopWindowDesc)) {
						wasDuplicate = true;
					}
				} else if(address >> 6 == 2) {
					// read / write from / to VDP
					if(value < 0) {
						cpu.setInput(vdp.readByte(address & 1, cycles));
					} else {
						vdp.processInput(address & 1, value, cycles);
					}
				}
			}
		});
		
		// set demanded level
		memory[0x0311] = 0xC9;	// ret
		memory[0x1D24] = 0x00;	// nop
		memory[0x1D25] = 0x00;	// nop
		memory[0x2694] = 0xC9;	// ret
		// The level number is stored one higher than the zero based index this method receives.
		memory[0xC023] = level + 1;
		cpu.execute(address);
		
		// vram is initialized now, continue execution for shop change
		cpu.addOutputListener(new OutputListener() {
			public void outputAvailable(int address, int value, int cycles) {
				if(address == 0xFFFF) {
					// page
					loadBank(rom[0], memory, value);
				} else if(address == 0xDFEF && cpu.getHL() >= 32768 && cpu.getHL() < 49152) {
					// remember the shop data address and leave the routine
					addressShopData = (memory[65535] & 63) * 16384 + (cpu.getHL() & 16383);
					// Two returns leave both the routine that wrote 0xDFEF and its caller, so the
					// shop is not run any further.
					cpu.ret();
					cpu.ret();
				}
			}
		});
		
		// set demanded shop
		memory[0xC057] = 1;
		
		// Runs a second time, on the memory left by the first run, so that the shop data address
		// is captured.
		cpu.execute(0x1BEE);
		return vram;
	}
	
	/**
	 * Retrieves all handles of all shops in Planet Zoom.
	 * This might be time intensive as every shop has to be emulated.
	 * @return		list of shop handles
	 */
	public LinkedList<ShopHandle> getShopHandles() {
		// Callers always get a copy, so changing the returned list leaves the cache intact.
		if(shopHandles != null) {
			return new LinkedList<ShopHandle>(shopHandles);
		}
		
		// initialize structures
		shopHandles = new LinkedList<ShopHandle>();
		
		// emulate all levels
		for(int level = 0; level < 0x11; level++) {
			getVRAM(level);
			
			// read shop data
			if(!wasDuplicate) {
				shopHandles.add(new ShopHandle(level, addressShopData, addressNameTableShopWindowDesc));
				
				// create items
				if(itemHandles == null) {
					itemHandles = new HashMap<Integer, ItemHandle>();
				}
				for(int itemIndex = 0; itemIndex < 3; itemIndex++) {
					int identifier = rom[0][addressShopData + itemIndex * 5];
					// The first shop that sells an item fixes its name table pointer; later shops
					// selling the same id do not replace it.
					if(!itemHandles.containsKey(identifier)) {
						int addressNameTableItem = addressNameTableShopWindowDesc + itemIndex * 4;
						itemHandles.put(identifier, new ItemHandle(identifier, rom[0][addressNameTableItem + 2 + 1] << 8 | rom[0][addressNameTableItem + 2]));
					}
				}
			}
		}
		return new LinkedList<ShopHandle>(shopHandles);
	}
	
	/**
	 * Returns a list of all items that can be sold.
	 * @return		list of item handles
	 */
	public LinkedList<ItemHandle> getItemHandles() {
		// make sure items have been loaded
		if(itemHandles == null) {
			getShopHandles();
		}
		
		// return collection of all item handles
		return new LinkedList<ItemHandle>(itemHandles.values());
	}
	
	/**
	 * Loads a 16 KB ROM bank into emulated memory.
	 * @param source		ROM
	 * @param destination	emulated memory
	 * @param page			bank number
	 */
	protected void loadBank(int[] source, int[] destination, int page) {
		// The page number is also stored at 0xFFFF in memory because the output listeners read it
		// back to compute flat ROM offsets.
		destination[65535] = page;
		System.arraycopy(source, (page & 63) * 0x4000, destination, 32768, 16384);
	}

	// implementation of changable
	
	public final String getChangeName() {
		return TextProvider.get("ChangeShop");
	}

	public final void fireChangeOccurring(Change eventData) {
		for(ChangeListener l : listeners) {
			l.changeOccurring(eventData);
		}
	}

	public final void fireChangeOccurred(int eventData) {
		for(ChangeListener l : listeners) {
			l.changeOccurred(eventData);
		}
	}

	public final void addChangeListener(ChangeListener listener) {
		if(!listeners.contains(listener)) {
			// Listeners are added at the front, so the latest one registered is notified first;
			// registering the same listener twice has no effect.
			listeners.addFirst(listener);
		}
	}

	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
}
