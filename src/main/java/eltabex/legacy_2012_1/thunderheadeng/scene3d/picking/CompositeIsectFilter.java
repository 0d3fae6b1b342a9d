/*
 * Combines two intersection filters into one, so each of the four filter questions is answered by
 * asking both operands and joining their answers with AND or OR. Both operands receive the same
 * arguments unchanged, and Java's short-circuit operators skip the second filter when the first
 * already decides the result, that is false under AND or true under OR.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

public class CompositeIsectFilter implements IIsectFilter {

		public static enum Logic {
			AND,
			OR };
		public final IIsectFilter f1, f2;
		public final Logic logic;
		
		public CompositeIsectFilter(IIsectFilter f1, IIsectFilter f2) {
			// The two-argument form defaults to AND, so both filters must accept.
			this(f1, f2, Logic.AND);
		}
		
		public CompositeIsectFilter(IIsectFilter f1, IIsectFilter f2, Logic logic) {
			super();
			this.f1 = f1;
			this.f2 = f2;
			this.logic = logic;
		}

		@Override
		public boolean acceptGeomType(Object source, GeomType type) {
			return logic == Logic.AND ?  
					f1.acceptGeomType(source, type) && f2.acceptGeomType(source, type)
					:
					f1.acceptGeomType(source, type) || f2.acceptGeomType(source, type)
					;
		}

		@Override
		public boolean acceptIntersection(IsectInfo info) {
			return logic == Logic.AND ?  
					f1.acceptIntersection(info) && f2.acceptIntersection(info)
					:
					f1.acceptIntersection(info) || f2.acceptIntersection(info)
					;
		}

		@Override
		public boolean acceptPickObject(Object obj) {
			return logic == Logic.AND ?  
					f1.acceptPickObject(obj) && f2.acceptPickObject(obj)
					:
					f1.acceptPickObject(obj) || f2.acceptPickObject(obj)
					;
		}

		@Override
		public boolean acceptPickObjType(@SuppressWarnings("rawtypes") Class type) {
			return logic == Logic.AND ?  
					f1.acceptPickObjType(type) && f2.acceptPickObjType(type)
					:
					f1.acceptPickObjType(type) || f2.acceptPickObjType(type)
					;
		}
		
	}
