package com.velnodor;

import java.util.TreeMap;

//node for trie where each node has its children by character, in character order
class TrieNode {
    TreeMap<Character, TrieNode> children;
    String item;

    TrieNode() {
        children = new TreeMap<>();
        item = "";
    }
}
