/*
 * Turns one SQL string into a SQL query or a DML update by recursive descent. tokenize first
 * splits the whole text into typed tokens, ending with an END token. The parse methods then move
 * pos through that list with peek, accept and expect, each building the object for its part of the
 * grammar. EXPLAIN wraps either kind in a SQL, and parse fails unless every token but an optional
 * trailing semicolon is consumed. Parameters are numbered through paramCount in the order the
 * parser meets them.
 */
package com.syroZo;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Parses one SQL statement into a query (SQL) or an update (DML).
 * The n-th ? takes the value under Integer n (from 1) in the params.
 */
public class DMLParser {

  private static final int END = 0, WORD = 1, NUMBER = 2, STRING = 3, SYMBOL = 4;

  /**
   * start is the token's offset in sql, which textFrom uses to cut the original text back out.
   */
  private record Token(int type, String text, int start) {
  }

  private String sql;
  private Hashtable params;
  private List<Token> tokens = new ArrayList<>();
  private int pos = 0;
  private int paramCount = 0;
  /**
   * Stays -1 until parse succeeds.
   */
  private int statementType = -1;
  /** Set by Catalog.checkSyntax: a ? without a value is well formed, and reads as NULL. */
  boolean syntaxOnly = false;
  private SQL query = null;
  private DML update = null;

  public DMLParser(String sql) {
    this(sql, null);
  }

  public DMLParser(String sql, Hashtable params) {
    this.sql = sql;
    this.params = params;
  }

  /**
   * @return 0 for a query, 1 for an update
   */
  public int getStatementType() {
    return statementType;
  }

  public SQL getQuery() {
    return query;
  }

  public DML getUpdate() {
    return update;
  }

  public void parse() throws Exception {
    tokenize();
    if (accept("EXPLAIN")) {
      Object explained = peekWord("SELECT") ? parseSelect() : parseUpdate();
      query = new SQL(explained);
      statementType = 0;
    } else if (peekWord("SELECT")) {
      query = parseSelect();
      statementType = 0;
    } else {
      update = parseUpdate();
      statementType = 1;
    }
    accept(";");
    if (peek().type != END)
      throw error();
  }

  private void tokenize() throws SQLEngineException {
    int i = 0;
    int n = sql.length();
    while (i < n) {
      char c = sql.charAt(i);
      int start = i;
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      }
      if (Character.isLetter(c) || c == '_') {
        // After the first letter or underscore, digits and $ may follow, so a$1 is one word.
        while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '$'))
          i++;
        tokens.add(new Token(WORD, sql.substring(start, i), start));
      } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
        while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.'))
          i++;
        tokens.add(new Token(NUMBER, sql.substring(start, i), start));
      } else if (c == '\'') {
        StringBuilder text = new StringBuilder();
        while (true) {
          i++;
          if (i >= n)
            throw new SQLEngineException("unterminated string at " + start);
          if (sql.charAt(i) == '\'') {
            // Two quotes in a row stand for one quote in the text, so 'it''s' reads as it's.
            if (i + 1 < n && sql.charAt(i + 1) == '\'')
              i++;
            else
              break;
          }
          text.append(sql.charAt(i));
        }
        // Steps past the closing quote.
        i++;
        tokens.add(new Token(STRING, text.toString(), start));
      } else {
        // Two-character operators are tried first, so <= is not split into < and =.
        String two = i + 1 < n ? sql.substring(i, i + 2) : "";
        if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!="))
          i += 2;
        else if ("(),*+-/=<>?;.".indexOf(c) >= 0)
          i++;
        else
          throw new SQLEngineException("unexpected character '" + c + "' at " + start);
        tokens.add(new Token(SYMBOL, sql.substring(start, i), start));
      }
    }
    // The END sentinel lets peek look one past the last real token without a bounds check.
    tokens.add(new Token(END, "", n));
  }

  // ---- token helpers

  private Token peek() {
    return tokens.get(pos);
  }

  private boolean peekWord(String word) {
    return peek().type == WORD && peek().text.equalsIgnoreCase(word);
  }

  private boolean peekSymbol(String symbol) {
    return peek().type == SYMBOL && peek().text.equals(symbol);
  }

  /**
   * Words match ignoring case; symbols match exactly.
   */
  private boolean accept(String text) {
    if (peekWord(text) || peekSymbol(text)) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(String text) throws SQLEngineException {
    if (!accept(text))
      throw error();
  }

  private String identifier() throws SQLEngineException {
    if (peek().type != WORD)
      throw error();
    return tokens.get(pos++).text;
  }

  private SQLEngineException error() {
    Token token = peek();
    return new SQLEngineException("syntax error at " + (token.type == END ? "end" : "'" + token.text + "'")
        + " in: " + sql);
  }

  /**
   * Returns the source text from the given token up to the current one, which is used for item
   * aliases and for the WHERE text.
   */
  private String textFrom(int tokenIndex) {
    return sql.substring(tokens.get(tokenIndex).start, tokens.get(pos).start).trim();
  }

  // ---- statements

  private SQL parseSelect() throws Exception {
    expect("SELECT");
    List<SQLFunction> items = null;
    // items stays null for SELECT *.
    if (!accept("*")) {
      items = new ArrayList<>();
      do {
        int start = pos;
        SQLFunction item = expression();
        // An item other than a plain column gets its source text as alias, such as salary * 2, and
        // AS then replaces it.
        if (!(item instanceof ColumnRef))
          item.setAlias(textFrom(start));
        if (accept("AS"))
          item.setAlias(identifier());
        items.add(item);
      } while (accept(","));
    }
    expect("FROM");
    SQL select = new SQL(items, identifier());
    if (accept("JOIN")) {
      select.joinTable = identifier();
      expect("ON");
      Column left = column();
      expect("=");
      // A join takes one equality of two columns, each optionally qualified by a table.
      select.pair = new ColumnPair(left, column());
    }
    if (accept("WHERE")) {
      int start = pos;
      select.where = condition();
      select.whereText = textFrom(start);
    }
    return select;
  }

  private DML parseUpdate() throws Exception {
    DML dml = new DML();
    if (accept("INSERT")) {
      expect("INTO");
      dml.kind = DML.INSERT;
      dml.tableName = identifier();
      // Without a column list, columns stays null and the values go to the table's columns by
      // position.
      if (accept("(")) {
        dml.columns = new Columns();
        do
          dml.columns.add(new Column(identifier()));
        while (accept(","));
        expect(")");
      }
      expect("VALUES");
      expect("(");
      do
        dml.values.add(expression());
      while (accept(","));
      expect(")");
    } else if (accept("UPDATE")) {
      dml.kind = DML.UPDATE;
      dml.tableName = identifier();
      expect("SET");
      dml.columns = new Columns();
      do {
        dml.columns.add(new Column(identifier()));
        expect("=");
        dml.values.add(expression());
      } while (accept(","));
      where(dml);
    } else if (accept("DELETE")) {
      expect("FROM");
      dml.kind = DML.DELETE;
      dml.tableName = identifier();
      where(dml);
    } else if (accept("CREATE")) {
      if (accept("INDEX")) {
        dml.kind = DML.CREATE_INDEX;
        dml.indexName = identifier();
        expect("ON");
        dml.tableName = identifier();
        expect("(");
        dml.columns = new Columns();
        dml.columns.add(new Column(identifier()));
        expect(")");
      } else {
        expect("TABLE");
        dml.kind = DML.CREATE_TABLE;
        dml.tableName = identifier();
        dml.columns = new Columns();
        expect("(");
        do
          dml.columns.add(columnDefinition());
        while (accept(","));
        expect(")");
      }
    } else if (accept("DROP")) {
      if (accept("INDEX")) {
        dml.kind = DML.DROP_INDEX;
        dml.indexName = identifier();
      } else {
        expect("TABLE");
        dml.kind = DML.DROP_TABLE;
        dml.tableName = identifier();
      }
    } else
      throw error();
    return dml;
  }

  private void where(DML dml) throws Exception {
    if (accept("WHERE")) {
      int start = pos;
      dml.where = condition();
      dml.whereText = textFrom(start);
    }
  }

  private Column columnDefinition() throws SQLEngineException {
    String name = identifier();
    String typeName = identifier().toUpperCase();
    int length = -1;
    int decimals = -1;
    if (accept("(")) {
      length = integer();
      // A length without decimals gives 0 decimals, and no parentheses leave both at -1.
      // NUMERIC(10,2) gives 10 and 2, and VARCHAR(20) gives 20 and 0.
      decimals = accept(",") ? integer() : 0;
      expect(")");
    }
    int type;
    switch (typeName) {
      case "VARCHAR": type = Types.VARCHAR; break;
      case "NUMERIC": type = Types.NUMERIC; break;
      case "INTEGER": type = Types.INTEGER; break;
      case "BIGINT": type = Types.BIGINT; break;
      case "FLOAT": type = Types.FLOAT; break;
      case "DOUBLE": type = Types.DOUBLE; break;
      case "BOOLEAN": type = Types.BOOLEAN; break;
      case "TIMESTAMP": type = Types.TIMESTAMP; break;
      case "LONGVARCHAR": type = Types.LONGVARCHAR; break;
      case "DATE": type = Types.DATE; break;
      default: throw new SQLEngineException("unknown type " + typeName + " in: " + sql);
    }
    return new Column(name, type, length, decimals);
  }

  private int integer() throws SQLEngineException {
    if (peek().type != NUMBER)
      throw error();
    return Integer.parseInt(tokens.get(pos++).text);
  }

  private Column column() throws SQLEngineException {
    String name = identifier();
    if (accept("."))
      name = name + "." + identifier();
    return new Column(name);
  }

  // ---- conditions

  private Condition condition() throws Exception {
    Condition left = conjunction();
    while (accept("OR"))
      left = new Condition.Logical(left, false, conjunction());
    return left;
  }

  private Condition conjunction() throws Exception {
    Condition left = negation();
    while (accept("AND"))
      left = new Condition.Logical(left, true, negation());
    return left;
  }

  private Condition negation() throws Exception {
    if (accept("NOT"))
      return new Condition.Not(negation());
    if (peekSymbol("(")) {
      // a parenthesised condition, unless the parenthesis opens an expression
      int start = pos;
      // The trial parse may number parameters, so the count is saved and restored together with
      // pos before parsing again.
      int parameters = paramCount;
      try {
        pos++;
        Condition inner = condition();
        expect(")");
        // A comparison, LIKE, NOT or arithmetic sign after the closing parenthesis means the
        // parenthesis enclosed an operand. Example: in (a > 1) AND b < 2, AND follows, so the
        // inner condition is kept. In (a + b) > 3, the trial fails at the closing parenthesis and
        // the text is parsed again as a predicate.
        boolean operand = comparison() >= 0 || peekWord("LIKE") || peekWord("NOT")
            || peekSymbol("+") || peekSymbol("-") || peekSymbol("*") || peekSymbol("/");
        if (!operand)
          return inner;
      } catch (SQLEngineException e) {
        // parse it again as an expression
      }
      pos = start;
      paramCount = parameters;
    }
    return predicate();
  }

  private Condition predicate() throws Exception {
    SQLFunction left = expression();
    // NOT is valid here only before LIKE, as in name NOT LIKE 'A%'.
    boolean positive = !accept("NOT");
    if (accept("LIKE")) {
      if (peek().type != STRING)
        throw error();
      return new LikePredicate(left, tokens.get(pos++).text, positive);
    }
    if (!positive)
      throw error();
    int op = comparison();
    if (op < 0)
      throw error();
    // Skips the operator token that comparison only looked at.
    pos++;
    return new Condition.Comparison(left, op, expression());
  }

  /**
   * @return the Value.compareWithOperator code of the current token, or -1
   */
  private int comparison() {
    if (peek().type != SYMBOL)
      return -1;
    switch (peek().text) {
      case "=": return 0;
      case ">=": return 1;
      case "<=": return 2;
      case ">": return 3;
      case "<": return 4;
      case "<>":
      case "!=": return 5;
      default: return -1;
    }
  }

  // ---- expressions

  private SQLFunction expression() throws Exception {
    // Operators of equal precedence fold to the left, so a - b - c is (a - b) - c. The + and -
    // signs become SubExpression codes 2 and 3, and * and / become codes 4 and 5.
    SQLFunction left = term();
    while (peekSymbol("+") || peekSymbol("-")) {
      int op = tokens.get(pos++).text.equals("+") ? 2 : 3;
      left = new SubExpression(left, op, term());
    }
    return left;
  }

  private SQLFunction term() throws Exception {
    SQLFunction left = factor();
    while (peekSymbol("*") || peekSymbol("/")) {
      int op = tokens.get(pos++).text.equals("*") ? 4 : 5;
      left = new SubExpression(left, op, factor());
    }
    return left;
  }

  private SQLFunction factor() throws Exception {
    Token token = peek();
    if (token.type == NUMBER) {
      pos++;
      return number(token.text);
    }
    if (token.type == STRING) {
      pos++;
      return new Constant(token.text);
    }
    if (accept("?"))
      return parameter();
    if (accept("(")) {
      SQLFunction inner = expression();
      expect(")");
      // Code 0 with no right side keeps the parenthesised expression as its own node.
      return new SubExpression(inner, 0, null);
    }
    if (accept("-")) {
      // A minus before a number folds into a negative literal; before anything else it becomes 0
      // minus that factor.
      if (peek().type == NUMBER)
        return number("-" + tokens.get(pos++).text);
      return new SubExpression(new Constant(0), 3, factor());
    }
    if (token.type != WORD)
      throw error();
    pos++;
    // A word without a following parenthesis is a column, optionally qualified as table.column.
    if (!accept("(")) {
      String name = token.text;
      if (accept("."))
        name = name + "." + identifier();
      return new ColumnRef(new Column(name));
    }
    String name = token.text.toUpperCase();
    SQLFunction function;
    // COUNT(*) counts the constant 1, which is never null, so every row counts.
    if (name.equals("COUNT") && accept("*"))
      function = new NonNullCount(new Constant(1));
    else if (name.equals("COUNT") || name.equals("MAX") || name.equals("AVG")) {
      SQLFunction argument = accept("DISTINCT") ? new DistinctFilter(expression()) : expression();
      function = name.equals("COUNT") ? new NonNullCount(argument)
          : name.equals("MAX") ? new MaxAggregate(argument) : new AverageAggregate(argument);
    } else {
      List<SQLFunction> args = new ArrayList<>();
      if (!peekSymbol(")"))
        do
          args.add(expression());
        while (accept(","));
      // A registered Class is built through its constructor that takes one SQLFunction. It gets
      // only the first argument, or null when there is none. Any other entry is cast to the String
      // pkg.Class.method name that JavaFunction resolves.
      Object registered = Catalog.getFunction(name);
      if (registered instanceof Class)
        function = (SQLFunction) ((Class) registered).getConstructor(SQLFunction.class)
            .newInstance(args.isEmpty() ? null : args.get(0));
      else
        function = new JavaFunction(name, (String) registered, args);
    }
    expect(")");
    return function;
  }

  /**
   * Text with a dot becomes a double through BigDecimal. Other text becomes an int when it fits,
   * else a long: 42 is an int and 3000000000 is a long.
   */
  private SQLFunction number(String text) {
    if (text.indexOf('.') >= 0)
      return new Constant(new BigDecimal(text).doubleValue());
    long value = Long.parseLong(text);
    // Equality after the cast to int holds only for values within the int range.
    if (value == (int) value)
      return new Constant((int) value);
    return new Constant(value);
  }

  private SQLFunction parameter() throws SQLEngineException {
    // Parameters are numbered from 1 in the order they are read, matching the Integer keys of
    // params.
    Integer index = Integer.valueOf(++paramCount);
    if (params != null && params.containsKey(index))
      return new Constant(new Value(params.get(index)));
    if (syntaxOnly)
      return new Constant(Value.createNullValue(11));
    throw new SQLEngineException("no value for parameter " + index);
  }
}
