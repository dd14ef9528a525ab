/*
 * Reads and writes two-byte movement values at fixed addresses in rom[0]: acceleration, maximum
 * velocity and deceleration, chosen by a type number. Setters store the value low byte first at
 * the listed address and the next one, and getters read through KiddEd.READ_WORD with the same
 * address. Types 0, 1, 4 and 5 have all three values, and types 2 and 3 have only maximum velocity
 * and deceleration. Setters ignore any other type and getters return 0 for it. No change events
 * are fired.
 */
package data;

import editors.KiddEd;

public class Physics {
	// left addresses
	private static final int ADDRESS_PHYSICS_ACCELERATION_WALKING_LEFT=0x2BD4;
	/**
	 * Each constant used by the setters is the address of a value's low byte; the high byte
	 * follows at the next address.
	 */
	private static final int ADDRESS_PHYSICS_MAX_VELOCITY_WALKING_LEFT=0x2BD7;
	private static final int ADDRESS_PHYSICS_DECELERATION_WALKING_LEFT=0x2BF3;
	private static final int ADDRESS_PHYSICS_ACCELERATION_RIGHT_WALKING_LEFT=0x2C1A;
	
	// right addresses
	private static final int ADDRESS_PHYSICS_ACCELERATION_WALKING_RIGHT=0x2C64;
	private static final int ADDRESS_PHYSICS_MAX_VELOCITY_WALKING_RIGHT=0x2C67;
	private static final int ADDRESS_PHYSICS_DECELERATION_WALKING_RIGHT=0x2C83;
	private static final int ADDRESS_PHYSICS_ACCELERATION_LEFT_WALKING_RIGHT=0x2C96;
	
	// in the air addresses
	// left
	private static final int ADDRESS_PHYSICS_ACCELERATION_IN_THE_AIR_LEFT=0x2DCB;
	private static final int ADDRESS_PHYSICS_MAX_VELOCITY_IN_THE_AIR_LEFT=0x2DCE;
	private static final int ADDRESS_PHYSICS_DECELERATION_IN_THE_AIR_LEFT=0x2DEE;
	// right
	private static final int ADDRESS_PHYSICS_ACCELERATION_IN_THE_AIR_RIGHT=0x2E36;
	private static final int ADDRESS_PHYSICS_MAX_VELOCITY_IN_THE_AIR_RIGHT=0x2E39;
	private static final int ADDRESS_PHYSICS_DECELERATION_IN_THE_AIR_RIGHT=0x2E5B;
	
	// squatting
	private static final int ADDRESS_PHYSICS_VELOCITY_SQUAT_RIGHT=0x2EE5;
    private static final int ADDRESS_PHYSICS_DECELERATION_SQUAT_RIGHT=0x2F38;
    private static final int ADDRESS_PHYSICS_VELOCITY_SQUAT_LEFT=0x2F0B;
    private static final int ADDRESS_PHYSICS_DECELERATION_SQUAT_LEFT=0x2EC1;

    // swimming buoyancy
    private static final int ADDRESS_PHYSICS_SWIMMING_BUOYANCY = 0x35A1;
    private static final int ADDRESS_PHYSICS_SWIMMING_BUOYANCY_MAX_VELOCITY = 0x359E;
    private static final int ADDRESS_PHYSICS_SWIMMING_WATER_SURFACE_DECELERATION = 0x3624;
    private static final int ADDRESS_PHYSICS_SWIMMING_WATER_SURFACE_FAST_DECELERATION = 0x361C;
    
    // swimming UP
    private static final int ADDRESS_PHYSICS_SWIMMING_ACCELERATION_UP = 0x35AA;
    private static final int ADDRESS_PHYSICS_SWIMMING_MAX_VELOCITY_UP = 0x35A7;
    
    // swimming DOWN
    private static final int ADDRESS_PHYSICS_SWIMMING_ACCELERATION_DOWN = 0x3616;
    private static final int ADDRESS_PHYSICS_SWIMMING_MAX_VELOCITY_DOWN = 0x3613;
    
    // swimming RIGHT
    private static final int ADDRESS_PHYSICS_SWIMMING_ACCELERATION_RIGHT = 0x36CC;
    private static final int ADDRESS_PHYSICS_SWIMMING_MAX_VELOCITY_RIGHT = 0x36CF;
    private static final int ADDRESS_PHYSICS_SWIMMING_FAST_ACCELERATION_RIGHT = 0x36D5;
    private static final int ADDRESS_PHYSICS_SWIMMING_FAST_MAX_VELOCITY_RIGHT = 0x36D8;
    
    // swimming LEFT
    private static final int ADDRESS_PHYSICS_SWIMMING_ACCELERATION_LEFT = 0x3677;
    private static final int ADDRESS_PHYSICS_SWIMMING_MAX_VELOCITY_LEFT = 0x367A;
    private static final int ADDRESS_PHYSICS_SWIMMING_FAST_ACCELERATION_LEFT = 0x3680;
    private static final int ADDRESS_PHYSICS_SWIMMING_FAST_MAX_VELOCITY_LEFT = 0x3683;

    // peticopter RIGHT
    private static final int ADDRESS_PHYSICS_ACCELERATION_PETICOPTER_RIGHT = 0x378A;

    // peticopter LEFT
    private static final int ADDRESS_PHYSICS_ACCELERATION_PETICOPTER_LEFT = 0x37D0;

    // peticopter DOWN
    private static final int ADDRESS_PHYSICS_ACCELERATION_PETICOPTER_DOWN = 0x37FC;
    
    // peticopter UP
    private static final int ADDRESS_PHYSICS_ACCELERATION_PETICOPTER_UP = 0x3870;
    
	/**
	 * Only rom[0] is written, indexed directly by the address constants.
	 */
	private int[][]rom;
	
	public Physics(int[][]rom){
		this.rom=rom;
	}
	
	/*
	 * Whether a movement type has an acceleration value
	 */
	public boolean isAccelerated(int direction,int type){
		// True for exactly the types that setAcceleration and getAcceleration handle; types 2 and
		// 3 have no acceleration slot.
		switch(type){
		case 0/* walking left */:
			return true;
		case 1/* walking right */:
			return true;
		case 4/* jumping/falling left */:
			return true;
		case 5/* jumping/falling right */:
			return true;
		}
		
		return false;
	}

	public void setAcceleration(int direction,int type,int value){
		switch(type){
		case 0/* walking left */:
			// Value 0x0123 stores 0x23 at the address and 0x01 at the next one. The high byte is
			// value>>8 without a mask, so it fits a byte only for values from 0 to 0xFFFF.
			rom[0][ADDRESS_PHYSICS_ACCELERATION_WALKING_LEFT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_ACCELERATION_WALKING_LEFT+1]=value>>8;
			break;
		case 1/* walking right */:
			rom[0][ADDRESS_PHYSICS_ACCELERATION_WALKING_RIGHT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_ACCELERATION_WALKING_RIGHT+1]=value>>8;
			break;
		case 4/* jumping left */:
			rom[0][ADDRESS_PHYSICS_ACCELERATION_IN_THE_AIR_LEFT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_ACCELERATION_IN_THE_AIR_LEFT+1]=value>>8;
			break;
		case 5/* jumping right */:
			rom[0][ADDRESS_PHYSICS_ACCELERATION_IN_THE_AIR_RIGHT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_ACCELERATION_IN_THE_AIR_RIGHT+1]=value>>8;
			break;
		}
	}
	
	public int getAcceleration(int direction,int type){
		switch(type){
		case 0/* walking left */:
			// Reads go through KiddEd.READ_WORD with the same addresses the setters write, not
			// through this.rom.
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_ACCELERATION_WALKING_LEFT,0);
		case 1/* walking right */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_ACCELERATION_WALKING_RIGHT,0);
		case 4/* jumping left */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_ACCELERATION_IN_THE_AIR_LEFT,0);
		case 5/* jumping right */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_ACCELERATION_IN_THE_AIR_RIGHT,0);
		}
		
		// An unsupported type reads as 0, which cannot be told apart from a stored zero.
		return 0;
	}
	
	public void setMaxVelocity(int direction,int type,int value){
		// An unknown type matches no case and writes nothing.
		switch(type){
		case 0/* walking left */:
			rom[0][ADDRESS_PHYSICS_MAX_VELOCITY_WALKING_LEFT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_MAX_VELOCITY_WALKING_LEFT+1]=value>>8;
			break;
		case 1/* walking right */:
			rom[0][ADDRESS_PHYSICS_MAX_VELOCITY_WALKING_RIGHT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_MAX_VELOCITY_WALKING_RIGHT+1]=value>>8;
			break;
		// Types 2 and 3 are handled here and in the deceleration methods, but not in the
		// acceleration ones.
		case 2/* squat left */:
			rom[0][ADDRESS_PHYSICS_VELOCITY_SQUAT_LEFT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_VELOCITY_SQUAT_LEFT+1]=value>>8;
			break;
		case 3/* squat right */:
			rom[0][ADDRESS_PHYSICS_VELOCITY_SQUAT_RIGHT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_VELOCITY_SQUAT_RIGHT+1]=value>>8;
			break;
		case 4/* jumping left */:
			rom[0][ADDRESS_PHYSICS_MAX_VELOCITY_IN_THE_AIR_LEFT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_MAX_VELOCITY_IN_THE_AIR_LEFT+1]=value>>8;
			break;
		case 5/* jumping right */:
			rom[0][ADDRESS_PHYSICS_MAX_VELOCITY_IN_THE_AIR_RIGHT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_MAX_VELOCITY_IN_THE_AIR_RIGHT+1]=value>>8;
			break;
		}
	}
	
	/**
	 * Mirrors setMaxVelocity case by case, so a value written for a type is read back from the
	 * same address.
	 */
	public int getMaxVelocity(int direction,int type){
		switch(type){
		case 0/* walking left */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_MAX_VELOCITY_WALKING_LEFT,0);
		case 1/* walking right */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_MAX_VELOCITY_WALKING_RIGHT,0);
		case 2/* squat left */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_VELOCITY_SQUAT_LEFT,0);
		case 3/* squat right */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_VELOCITY_SQUAT_RIGHT,0);
		case 4/* jumping left */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_MAX_VELOCITY_IN_THE_AIR_LEFT,0);
		case 5/* jumping right */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_MAX_VELOCITY_IN_THE_AIR_RIGHT,0);
		}
		
		// Types outside 0 to 5 read as 0.
		return 0;
	}

	/**
	 * Covers all six types, each with its own address pair, written low byte first like the other
	 * setters.
	 */
	public void setDeceleration(int direction,int type,int value){
		switch(type){
		case 0/* walking left */:
			rom[0][ADDRESS_PHYSICS_DECELERATION_WALKING_LEFT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_DECELERATION_WALKING_LEFT+1]=value>>8;
			break;
		case 1/* walking right */:
			rom[0][ADDRESS_PHYSICS_DECELERATION_WALKING_RIGHT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_DECELERATION_WALKING_RIGHT+1]=value>>8;
			break;
		case 2/* squat left */:
			rom[0][ADDRESS_PHYSICS_DECELERATION_SQUAT_LEFT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_DECELERATION_SQUAT_LEFT+1]=value>>8;
			break;
		case 3/* squat right */:
			rom[0][ADDRESS_PHYSICS_DECELERATION_SQUAT_RIGHT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_DECELERATION_SQUAT_RIGHT+1]=value>>8;
			break;
		case 4/* jumping left */:
			rom[0][ADDRESS_PHYSICS_DECELERATION_IN_THE_AIR_LEFT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_DECELERATION_IN_THE_AIR_LEFT+1]=value>>8;
			break;
		case 5/* jumping right */:
			rom[0][ADDRESS_PHYSICS_DECELERATION_IN_THE_AIR_RIGHT]=value&0xFF;
			rom[0][ADDRESS_PHYSICS_DECELERATION_IN_THE_AIR_RIGHT+1]=value>>8;
			break;
		}
	}
	
	/**
	 * Mirrors setDeceleration case by case.
	 */
	public int getDeceleration(int direction,int type){
		switch(type){
		case 0/* walking left */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_DECELERATION_WALKING_LEFT,0);
		case 1/* walking right */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_DECELERATION_WALKING_RIGHT,0);
		case 2/* squat left */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_DECELERATION_SQUAT_LEFT,0);
		case 3/* squat right */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_DECELERATION_SQUAT_RIGHT,0);
		case 4/* jumping left */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_DECELERATION_IN_THE_AIR_LEFT,0);
		case 5/* jumping right */:
			return KiddEd.READ_WORD(ADDRESS_PHYSICS_DECELERATION_IN_THE_AIR_RIGHT,0);
		}
		
		// Types outside 0 to 5 read as 0.
		return 0;
	}
}
