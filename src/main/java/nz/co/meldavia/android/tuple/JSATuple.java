/*
 * Holds a pair of values with value equality, an order-insensitive hash, a "(a, b)" string form
 * and serialization. compareTo orders pairs by the first value and looks at the second only when
 * the first gives 0.
 */
package nz.co.meldavia.android.tuple;

import java.io.Serializable;

import nz.co.meldavia.android.util.JSAObjectUtil;

public class JSATuple<S, T> implements Comparable<JSATuple<S, T>>, Serializable {

	/**
	 * A fixed id keeps earlier serialized pairs readable; serialization still needs both values to
	 * be serializable.
	 */
	private static final long serialVersionUID = 5555100601909002994L;

	protected S mA;
	protected T mB;
	
	public JSATuple(S mA, T mB) {
		this.mA = mA;
		this.mB = mB;
	}
	
	public S getA() {
		return mA;
	}
	
	public T getB() {
		return mB;
	}
	
	@Override
	public String toString() {
		StringBuilder mStringBuilder = new StringBuilder();
		mStringBuilder.append("(").append(mA).append(", ").append(mB).append(")");
		
		return mStringBuilder.toString();
	}
	
	@Override
	public boolean equals(Object mObj) {
		boolean mReturn = false;
		
		if(mObj != null && mObj instanceof JSATuple<?, ?>) {
			JSATuple<?, ?> mTuple = (JSATuple<?, ?>) mObj;
			
			mReturn = (JSAObjectUtil.equals(mA, mTuple.mA) && JSAObjectUtil.equals(mB, mTuple.mB));
		}
		
		return mReturn;
	}
	
	@Override
	protected Object clone() {
		return new JSATuple<S, T>(mA, mB);
	}
	
	@Override
	public int hashCode() {
		int mReturn = 0;
		
		if(mA != null) {
			mReturn += mA.hashCode();
		}
		
		if(mB != null) {
			mReturn += mB.hashCode();
		}
		
		return mReturn;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public int compareTo(JSATuple<S, T> mTuple) {
		boolean mIsAComparable = false;
		boolean mIsBComparable = false;
		
		Comparable<S> mholdA = null;
		Comparable<T> mholdB = null;
		
		int mReturn = 0;
		int mReturnA = 0;
		int mReturnB = 0;

		if(mTuple == null) {
			throw new NullPointerException();
		}
		
		// Equal pairs return 0 before any cast, so equal pairs of non-comparable values still
		// compare.
		if(this.equals(mTuple)) {
			mReturn = 0;
		} else {
			// A position counts as comparable when either tuple's value there is Comparable.
			if(mA instanceof Comparable<?> || mTuple.mA instanceof Comparable<?>) {
				mIsAComparable = true;
			}
			
			if(mB instanceof Comparable<?> || mTuple.mB instanceof Comparable<?>) {
				mIsBComparable = true;
			}
			
			if(mIsAComparable || mIsBComparable) {
				if(mIsAComparable) {
					mholdA = (Comparable<S>) mA;
				}
				
				if(mIsBComparable) {
					mholdB = (Comparable<T>) mB;
				}
				
				if(JSAObjectUtil.equals(mA, mTuple.mA)) {
					mReturnA = 0;
				} else {
					// A null first value sorts first: (null, x) against ("a", x) gives -1.
					if(mA == null || mTuple.mA == null) {
						if(mA == null) {
							mReturnA = -1;
						} else {
							mReturnA = 1;
						}
					} else if(mholdA == null) {
						// Unequal non-comparable A values leave the order to B.
						mReturnA = 0;
					} else {
						mReturnA = mholdA.compareTo(mTuple.mA);
					}
				}
				
				if(JSAObjectUtil.equals(mB, mTuple.mB)) {
					mReturnB = 0;
				} else {
					if(mholdB == null || mTuple.mB == null) {
						if(mB == null) {
							mReturnB = -1;
						} else {
							mReturnB = 1;
						}
					} else {
						mReturnB = mholdB.compareTo(mTuple.mB);
					}
				}
				
				// The first value decides when it differs, e.g. (1, "z") against (2, "a") gives
				// -1, while (1, "a") against (1, "b") falls through to String.compareTo and gives
				// -1.
				if(mReturnA != 0) {
					mReturn = mReturnA;
				} else {
					mReturn = mReturnB;
				}
			} else {
				// Reached only for unequal pairs where neither position holds a Comparable in
				// either tuple.
				throw new RuntimeException("types of tuple are not comparable");
			}
		}
		
		return mReturn;
	}
}
