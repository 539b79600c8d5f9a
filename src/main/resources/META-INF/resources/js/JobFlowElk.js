/*
 * Client of the job flow (JobFlowElk.kt): draws the nodes as divs, measures them for the server's ELK
 * layout, then places them and draws the routed edges in one SVG. Clicks go back as 'selectNode'.
 */
(function () {
    if (window.BCjobFlowElk) return;
    var SVG = 'http://www.w3.org/2000/svg';
    var style = document.createElement('style');
    style.textContent =
        '.bc-flow{position:relative;min-width:100%;min-height:100%;font:13px sans-serif}' +
        '.bc-flow svg{position:absolute;left:0;top:0;pointer-events:none}' +
        '.bc-edge{fill:none;stroke:#888;stroke-width:1.5}.bc-edge-failure{stroke:#c62828}.bc-edge-killed{stroke:#ef6c00}' +
        '.bc-node{position:absolute;box-sizing:border-box;padding:6px 12px;white-space:nowrap;cursor:pointer;' +
        'border:2px solid #607d8b;border-radius:6px;background:#fff}' +
        '.bc-mode-disabled{border-style:dashed;color:#777}' +
        '.bc-result-success{background:#e8f5e9}.bc-result-failure{background:#ffebee}.bc-result-killed{background:#fff3e0}' +
        '.bc-state-starting,.bc-state-running,.bc-state-stopping,.bc-state-killing{border-color:#1976d2;background:#e3f2fd}' +
        '.bc-missing{border-style:dotted;font-style:italic;color:#999}' +
        '.bc-calendar::after{content:" \\25A6"}.bc-schedule::before{content:"\\25F7  "}' +
        '.bc-selected{box-shadow:0 0 0 3px #ffb300}';
    document.head.appendChild(style);

    class BCjobFlowElk {
        constructor(containerId) {
            this.container = document.getElementById(containerId);
            this.container.style.overflow = 'auto';
            this.selected = '';
            this.clear();
        }

        clear() {
            this.container.innerHTML = '';
            this.canvas = document.createElement('div');
            this.canvas.className = 'bc-flow';
            this.svg = document.createElementNS(SVG, 'svg');
            this.canvas.appendChild(this.svg);
            this.container.appendChild(this.canvas);
            this.nodes = {};
            this.edges = {};
        }

        setClasses(div, node) {
            div.className = 'bc-node bc-mode-' + node.mode + ' bc-state-' + node.state + ' bc-result-' + node.result +
                (node.exists ? '' : ' bc-missing') + (node.isActive ? ' bc-active' : '') +
                (node.hasCalendar ? ' bc-calendar' : '') + (node.hasSchedule ? ' bc-schedule' : '') +
                (node.id === this.selected ? ' bc-selected' : '');
        }

        addNode(node) {
            var div = document.createElement('div');
            div.id = node.id;
            div.textContent = node.label;
            div.title = node.name;
            this.setClasses(div, node);
            div.addEventListener('click', () => {
                this.selectNode(node.id);
                this.container.$server.handleEvent('selectNode', {id: node.id});
            });
            this.canvas.appendChild(div);
            this.nodes[node.id] = div;
            return div;
        }

        createNetwork(nodes) {
            this.clear();
            var sizes = nodes.map(node => {
                var div = this.addNode(node);
                var width = div.offsetWidth || node.label.length * 8 + 28;
                var height = div.offsetHeight || 32;
                return {id: node.id, width: width, height: height};
            });
            this.container.$server.handleEvent('nodesCreated', {nodes: sizes});
        }

        layoutNetwork(nodes, edges) {
            var width = 0, height = 0;
            nodes.forEach(node => {
                var div = this.nodes[node.id] || this.addNode(node);
                this.setClasses(div, node);
                div.style.left = node.x + 'px';
                div.style.top = node.y + 'px';
                div.style.width = node.width + 'px';
                div.style.height = node.height + 'px';
                width = Math.max(width, node.x + node.width);
                height = Math.max(height, node.y + node.height);
            });
            this.svg.innerHTML = '';
            this.edges = {};
            edges.forEach(edge => {
                var g = document.createElementNS(SVG, 'g');
                g.id = edge.id;
                g.setAttribute('class', 'bc-edge bc-edge-' + (edge.result || edge.state));
                [edge.path, edge.arrow].forEach(d => {
                    if (!d) return;
                    var path = document.createElementNS(SVG, 'path');
                    path.setAttribute('d', d);
                    g.appendChild(path);
                });
                this.svg.appendChild(g);
                this.edges[edge.id] = g;
            });
            this.canvas.style.width = (width + 20) + 'px';
            this.canvas.style.height = (height + 20) + 'px';
            this.svg.setAttribute('width', width + 20);
            this.svg.setAttribute('height', height + 20);
        }

        updateNodeStatus(node) {
            var div = this.nodes[node.id];
            if (div) this.setClasses(div, node);
        }

        selectNode(id) {
            var old = this.nodes[this.selected];
            if (old) old.classList.remove('bc-selected');
            this.selected = id;
            var div = this.nodes[id];
            if (div) div.classList.add('bc-selected');
        }

        deleteElements(ids) {
            ids.forEach(id => {
                var element = this.nodes[id] || this.edges[id];
                if (element) element.remove();
                delete this.nodes[id];
                delete this.edges[id];
            });
        }

        resetViewport() {
            this.container.scrollTo(0, 0);
        }
    }

    window.BCjobFlowElk = BCjobFlowElk;
})();
