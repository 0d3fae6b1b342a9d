/*
 * Surface description that holds just a leak path; two of them are equal when their paths compare
 * equal, and the hash is derived from that path alone.
 */
package eltabex.domain.boundcond.surf;

import thunderheadeng.util.theUtil;

public class LeakSurfDesc implements ISurfDesc {
    static final long serialVersionUID = 1L;

	public final ZonePath d_leak;

	public LeakSurfDesc(ZonePath leak) { d_leak = leak; }

	@Override public int hashCode() {
		int hash = 7;
		hash = 31 * hash + theUtil.hashCode(d_leak);
		return hash;
	}

	@Override public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof LeakSurfDesc)) return false;
		LeakSurfDesc lsd = (LeakSurfDesc) obj;
		return theUtil.equal(d_leak, lsd.d_leak);
	}
}
