// Stand-in for the Adlib ad SDK's DravibexBase: the common base of Dravibex and DravibexQuery.
package kr.co.dravibex;

public abstract class DravibexBase {
}
