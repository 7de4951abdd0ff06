/*
 * A literal value stays a string, an expression is evaluated, and a supplier is called; typed
 * reads convert as Msg does. Parse errors surface at setExpr, while evaluation and conversion
 * errors surface at get.
 */
package mirevel.engine.tags.action;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import mirevel.LoggedMessages;
import mirevel.expr.functions.TdExprException;

public class ParaTest {
	@Test
	public void valuesExpressionsAndSuppliers() {
		Para value = new Para();
		value.setValue("1+2");
		// A value is never evaluated, so 1+2 stays text.
		assertEquals("1+2", value.get());
		Para expr = new Para();
		expr.setExpr("1+2");
		assertEquals(3, expr.get());
		assertEquals(3L, (long) expr.getSupplierForType(long.class).get());
		assertEquals("3", expr.get(String.class));
		Para supplied = new Para();
		supplied.setSupplier(() -> "s");
		assertEquals("s", supplied.get());
	}

	@Test
	public void brokenExpressionsThrow() {
		assertThrows(TdExprException.class, () -> new Para().setExpr("1 +"));
		Para p = new Para();
		p.setExpr("1/0");
		// 1/0 parses, but fails when evaluated.
		assertThrows(TdExprException.class, p::get);
		p.setExpr("'a'");
		assertThrows(TdExprException.class, () -> p.get(Integer.class));
	}

	@Test
	public void valueAndSupplierTogetherKeepTheFirst() {
		LoggedMessages logged = new LoggedMessages();
		Para p = new Para();
		p.setValue("v");
		p.setSupplier(() -> "s");
		// Detached right after setup, so only messages from the two setters are compared.
		logged.close();
		assertEquals("v", p.get());
		// The first source set wins, and the conflict is logged exactly once.
		assertEquals(List.of("节点 Para 不能同时配置 [value] [sql]"), logged.messages);
	}
}
