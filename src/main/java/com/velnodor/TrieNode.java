package com.velnodor;

//node for trie where each node has an array of 256 children
class TrieNode {
    TrieNode[] children;
    String item;

    TrieNode() {
        children = new TrieNode[256];
        item = "";
    }
}
