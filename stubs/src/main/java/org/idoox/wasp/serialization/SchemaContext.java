/*
 * Stand-in for the SOAP runtime's schema context: the schema in use and a stack of the members
 * being (de)serialized.
 */
package org.idoox.wasp.serialization;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.namespace.QName;

import org.idoox.xml.schema.Member;
import org.idoox.xml.schema.Schema;
import org.idoox.xml.schema.Type;

public class SchemaContext {

    /** The depth of the stack before a member was put. */
    public static class State {
        final int depth;

        State(int depth) {
            this.depth = depth;
        }
    }

    private static final QName ANY_TYPE = new QName("http://www.w3.org/2001/XMLSchema", "anyType");

    private Schema schema;
    private final Deque<Member> members = new ArrayDeque<>();

    public void setSchema(Schema schema, boolean replace) {
        if (replace || this.schema == null) {
            this.schema = schema;
        }
    }

    public Schema getSchema() {
        return schema;
    }

    /** The type of that name in the schema; anyType always exists. */
    public Type getSchemaType(QName name) {
        Type type = schema.getSchemaType(name);
        return type == null && name.equals(ANY_TYPE) ? new Type(ANY_TYPE, (short) 0) : type;
    }

    public State putSchemaConstruct(Member member) {
        State state = new State(members.size());
        members.push(member);
        return state;
    }

    public Member getCurrentMember() {
        return members.peek();
    }

    public void leave(State state) {
        while (members.size() > state.depth) {
            members.pop();
        }
    }
}
