/*
 * Holds three values of independent types, with value equality, a summed hash and a "(a, b, c)"
 * string form.
 */
package nz.co.meldavia.android.tuple;

import nz.co.meldavia.android.util.JSAObjectUtil;

public class JSATriple<S, T, U> {

	protected S mA;
	protected T mB;
	protected U mC;
	
	public JSATriple(S mA, T mB, U mC) {
		this.mA = mA;
		this.mB = mB;
		this.mC = mC;
	}
	
	public S getA() {
		return mA;
	}
	
	public T getB() {
		return mB;
	}
	
	public U getC() {
		return mC;
	}
	
	@Override
	public String toString() {
		StringBuilder mStringBuilder = new StringBuilder();
		mStringBuilder.append("(").append(mA).append(", ").append(mB).append(", ").append(mC).append(")");
		
		return mStringBuilder.toString();
	}
	
	@Override
	public boolean equals(Object mObj) {
		boolean mReturn = false;
		
		// instanceof also rejects null, and type arguments are erased, so only the three values
		// decide equality.
		if(mObj instanceof JSATriple<?, ?, ?>) {
			JSATriple<?, ?, ?> mTriple = (JSATriple<?, ?, ?>) mObj;
			mReturn = (JSAObjectUtil.equals(mA, mTriple.mA) && 
						JSAObjectUtil.equals(mB, mTriple.mB) && 
						JSAObjectUtil.equals(mC, mTriple.mC));
		}
		
		return mReturn;
	}
	
	@Override
	protected Object clone() {
		// The copy shares the same three element references and does not go through super.clone.
		return new JSATriple<S, T, U>(mA, mB, mC);
	}
	
	@Override
	public int hashCode() {
		// A null counts as 0 and the order of elements is ignored, so (x, y, z) and (y, x, z) hash
		// the same.
		int mReturn = 0;
		
		if(mA != null) {
			mReturn += mA.hashCode();
		}
		
		if(mB != null) {
			mReturn += mB.hashCode();
		}
		
		if(mC != null) {
			mReturn += mC.hashCode();
		}
		
		return mReturn;
	}
}
