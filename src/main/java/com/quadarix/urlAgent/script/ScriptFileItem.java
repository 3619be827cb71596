package com.quadarix.urlAgent.script;

/**
 * One manifest file entry. src is the asset folder, dest is the target directory, and content is
 * the file name.
 */
class ScriptFileItem{
		String src;
		String dest;
		String content;
		
		public String getSrc() {
			return src;
		}
		public void setSrc(String src) {
			this.src = src;
		}
		public String getDest() {
			return dest;
		}
		public void setDest(String dest) {
			this.dest = dest;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
		
		@Override
		public String toString(){
			return src+":"+dest+":"+content;
		}
		
	}
